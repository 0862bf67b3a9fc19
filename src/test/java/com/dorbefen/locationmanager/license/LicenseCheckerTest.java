/*
 * Runs four entry calls in a fresh Robolectric application with no setup and checks three things:
 * each call refuses or fails, each logs exactly one error, and the matching toasts appear only
 * after the main looper runs.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.config.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    /**
     * Counts only ERROR-level entries among all captured logs, so info or warning output from the
     * calls does not change the expected total.
     */
    private static long errorsLogged() {
        return ShadowLog.getLogs().stream().filter(log -> log.type == Log.ERROR).count();
    }

    @Test
    public void withoutAKeyEveryEntryRefusesAndShowsTheError() {
        Application app = RuntimeEnvironment.getApplication();

        assertFalse(LicenseChecker.isPermitted(app));
        assertFalse(SettingsManager.checkServiceRunning(app));
        SettingsManager.initLibrary(app);
        LicenseChecker.verify(app);

        assertEquals(4, errorsLogged());
        // Errors are logged at once, but the toasts wait on the paused main looper, so none are
        // counted before it idles.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ShadowToast.shownToastCount());
    }
}
