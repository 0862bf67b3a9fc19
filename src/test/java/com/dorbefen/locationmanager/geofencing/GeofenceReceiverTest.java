/*
 * Robolectric tests that drive GeofenceReceiver with a geofence broadcast and check the EventBus
 * posts, the stored rows, the upload and the background task's wake lock. setUp registers the test
 * on the default EventBus and stores the geofence "home". enter builds and sends the intent and
 * idles the main looper, while the helpers count stored rows, commit preferences and watch the
 * latest wake lock. Uploads run on sync's own worker thread, so the tests that upload wait in real
 * time as well as looper time.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceReceiverTest {
    /**
     * Filled by the subscribers below; each test sees only its own posts, because JUnit makes a
     * new instance per test and setUp and tearDown register and unregister it.
     */
    private final List<TSLocation> locations = new ArrayList<>();
    private final List<GeofenceEvent> geofenceEvents = new ArrayList<>();
    private Application app;

    @Subscribe
    public void onLocation(TSLocation location) {
        locations.add(location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        geofenceEvents.add(event);
    }

    /** Registered only where the app hands locations to its own storage. */
    public static class PersistSubscriber {
        final List<PersistEvent> received = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            received.add(event);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        // "home" is centred on 1, 2 with radius 100, the same region enter builds and the
        // triggering location it sends.
        GeofenceDAO.getInstance(app).persist(new TSGeofence("home", 1, 2, 100));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** Sends the intent that Google Play services sends on an ENTER transition. */
    private void enter(String... ids) {
        // The geofence list extra holds each Geofence as marshalled Parcel bytes, so each id is
        // built, written to a parcel and copied out.
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : ids) {
            Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(1, 2, 100)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            fences.add(parcel.marshall());
            parcel.recycle();
        }
        Location location = new Location("gps");
        location.setLatitude(1);
        location.setLongitude(2);
        Intent intent = new Intent().setComponent(new ComponentName(app, GeofenceReceiver.class));
        intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", (Serializable) fences);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        app.sendBroadcast(intent);
        // Runs the receiver and everything it posts with no delay; delayed posts, such as the stop
        // a second later, stay queued for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int stored() {
        return BackgroundGeolocation.getLocationDAO(app).all().size();
    }

    /** Runs the main looper until the task's wake lock is released (the upload's callback stops it). */
    private void awaitTaskStopped() throws InterruptedException {
        // At most 300 rounds, each advancing 100 ms of looper time and sleeping 20 ms of real
        // time. That gives the worker up to about 6 s real and 30 s of looper time before the
        // assert.
        for (int i = 0; i < 300 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void assertTaskStopsASecondLater() {
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Expects the lock still held, then released after 1000 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static int freePort() throws java.io.IOException {
        // Port 0 lets the system pick a free port; the socket closes at once, so the stub server
        // can bind it or, when none is started, nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes before returning, so the next TSConfig read sees the value. Values that
        // are neither Integer nor Boolean must be Strings, or the cast throws.
        editor.commit();
    }

    @Test
    public void transitionPostsAndStoresKnownGeofencesAndStopsTheTask() {
        // Only "home" is stored, so "nowhere" is expected to produce nothing.
        enter("home", "nowhere");

        assertEquals(1, locations.size());
        assertEquals(1, geofenceEvents.size());
        assertEquals(1, stored());
        // The event's location carries the triggering location's longitude 2.
        assertEquals(2.0, geofenceEvents.get(0).getLocation().toJson().optJSONObject("coords").optDouble("longitude"), 0);
        // With no url the upload fails at once; the task stops a second later.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 999 ms keeps the lock and one more ms releases it, pinning the delay at exactly 1000 ms
        // of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void uploadSendsStoredLocationsToTheServerAndDeletesThem() throws Exception {
        int port = freePort();
        String java = System.getProperty("java.home") + "/bin/java";
        // Launches the stub server as a single-file Java program with the JVM running the tests,
        // on the port found above, with stderr merged into stdout.
        Process server = new ProcessBuilder(java, "stubs/LocationServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, so the url is used only after that.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            setting("url", "http://127.0.0.1:" + port + "/locations");

            enter("home");
            awaitTaskStopped();

            // The 2xx answer made sync delete the row.
            assertEquals(0, stored());
            String kept;
            // A GET on the same url is expected to return what the server kept: a JSON array
            // holding the one uploaded location, latitude 1.
            try (java.io.InputStream in = new URL("http://127.0.0.1:" + port + "/locations").openStream()) {
                kept = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONArray received = new JSONArray(kept);
            assertEquals(1, received.length());
            assertEquals(1.0, received.getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void failedUploadKeepsTheLocation() throws Exception {
        int port = freePort();
        // Nothing listens on this port, so the POST throws; sync reports failure and leaves the
        // row.
        setting("url", "http://127.0.0.1:" + port + "/locations");

        enter("home");
        awaitTaskStopped();

        assertEquals(1, stored());
    }

    @Test
    public void persistSubscriberGetsNothingWhileThePluginCheckRefuses() {
        PersistSubscriber subscriber = new PersistSubscriber();
        // Registered alongside the test itself and unregistered in finally, so later tests don't
        // deliver events to it.
        EventBus.getDefault().register(subscriber);
        try {
            enter("home");
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }

        // Expects neither a PersistEvent nor a stored row.
        assertEquals(0, subscriber.received.size());
        assertEquals(0, stored());
    }

    @Test
    public void settingsThatStopStoring() {
        // With 0, the transition is expected to post no GeofenceEvent and store nothing, yet the
        // task still stops a second later.
        setting("maxRecordsToPersist", 0);
        enter("home");
        assertEquals(0, geofenceEvents.size());
        assertEquals(0, stored());
        assertTaskStopsASecondLater();

        // -1 is the default again; with enabled false, which shouldPersist reads, the event is
        // posted but no row is stored.
        setting("maxRecordsToPersist", -1);
        setting("enabled", false);
        enter("home");
        assertEquals(1, geofenceEvents.size());
        assertEquals(0, stored());

        setting("enabled", true);
        setting("persist", false);
        enter("home");
        // The counts accumulate because geofenceEvents isn't cleared between steps: 2 means this
        // step posted one.
        assertEquals(2, geofenceEvents.size());
        assertEquals(0, stored());
    }

    @Test
    public void taskStopsWhenNothingIsUploaded() {
        // An unknown id posts nothing, and the task is still stopped.
        enter("nowhere");
        assertEquals(0, geofenceEvents.size());
        assertTaskStopsASecondLater();

        // With autoSync off, the row is expected to stay stored, and the task still stops a second
        // later.
        setting("autoSync", false);
        enter("home");
        assertEquals(1, stored());
        assertTaskStopsASecondLater();
    }

    @Test
    public void nextLocationCarriesTheRecognizedActivity() {
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.ON_BICYCLE, 90), System.currentTimeMillis(), 1);
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        // handleIntent calls onHandleIntent directly, which stores the result's most probable
        // activity, ON_BICYCLE, in the static lastActivity.
        Robolectric.buildIntentService(ActivityRecognitionService.class, intent).create().handleIntent();

        enter("home");

        // The next location's activity type is expected to be ON_BICYCLE's int constant, taken
        // from lastActivity.
        assertEquals(DetectedActivity.ON_BICYCLE, locations.get(0).toJson().optJSONObject("activity").optInt("type"));
    }
}
