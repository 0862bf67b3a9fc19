/*
 * Robolectric tests that call a.a() and then check TSConfig and the log.
 */
package com.dorbefen.locationmanager.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Test
    public void registeringStoresThePluginAndTheCheckRefuses() {
        Application app = RuntimeEnvironment.getApplication();

        a.a().a(app, a.a);

        // getPluginForEvent("") reads the int under the empty key, so the test expects a.a to have
        // been stored there; 0 would mean nothing was.
        assertEquals(a.a, TSConfig.getInstance(app).getPluginForEvent(""));
        assertFalse(a.a().a(app));
    }

    @Test
    public void invokingLogsEachPluginThatFailsAndThrowsNothing() throws Exception {
        // Three entries: one whose value is a.a, one with 2, and one whose value is not a number.
        JSONObject plugins = new JSONObject().put("known", a.a).put("unknown", 2).put("broken", "no number");

        a.a().a(RuntimeEnvironment.getApplication(), plugins);

        // ShadowLog collects the log output; exactly two ERROR lines are expected, and the call
        // above must not have thrown.
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.type == Log.ERROR).count());
    }
}
