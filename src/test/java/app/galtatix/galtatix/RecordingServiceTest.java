/*
 * Robolectric tests of RecordingService, which stores GPS fixes for the open session. openSession
 * runs before each test: it clears the service's static flags, inserts open session s1, enables
 * the GPS provider and grants fine location. start goes through MainActivity's permission grant to
 * get the real start intent, and send delivers a fix as the location manager would. The tests
 * check the foreground notification, which fixes are stored and with which break flag, and the
 * stop reason and cleanup after a failed write, a GPS change, destroy or a missing session,
 * permission or GPS.
 */
package app.galtatix.galtatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import common.PointStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {

    Application app;

    /**
     * A second PointStore on the same database file, used to seed rows and to read back what the
     * service wrote.
     */
    PointStore store;

    LocationManager locations;

    @Before
    public void openSession() {
        // recording and stopReason are static, so each test resets them itself.
        RecordingService.recording = false;
        RecordingService.stopReason = null;
        app = RuntimeEnvironment.getApplication();
        store = new PointStore(app);
        // endedAt stays null, which makes s1 the session that activeSession returns.
        store.getWritableDatabase().execSQL("INSERT INTO sessions(id) VALUES(?)", new Object[]{"s1"});
        locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled("gps", true);
        shadowOf(app).grantPermissions(MainActivityTest.FINE);
    }

    ServiceController<RecordingService> start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.answer(activity, true);
        Intent intent = shadowOf(activity).getNextStartedService();
        // Flags 0 and startId 1; idling then runs the work the start posted to the main looper.
        ServiceController<RecordingService> controller = Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static Location fix(double lat, float accuracy, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        // Longitude is fixed, so tests tell points apart by latitude.
        location.setLongitude(127.0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** As the GPS provider delivers it, 3 s after the previous fix. */
    void send(Location location) {
        // Moving the clock on first puts consecutive sends 3 s apart.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The fix is stamped from the advanced clock, so its age counts as zero.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // Runs the delivery so the point is written before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    List<JSONObject> points() throws Exception {
        List<JSONObject> points = new ArrayList<>();
        for (JSONObject row : store.query("SELECT json FROM points ORDER BY time")) {
            points.add(new JSONObject(row.getString("json")));
        }
        return points;
    }

    @Test
    public void startRecordsInTheForegroundAfterTheLastStoredPoint() throws Exception {
        // Seeds a point at time 1234, so start must take lastPointTime from the stored points.
        store.getWritableDatabase().execSQL("INSERT INTO points(sessionId,time,json) VALUES(?,?,?)", new Object[]{"s1", 1234L, "{}"});
        RecordingService service = start().get();
        assertTrue(RecordingService.recording);
        assertEquals(1234L, service.lastPointTime);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Recording your hike", shadowOf(notification).getContentText());
        assertEquals("Hike recording", app.getSystemService(android.app.NotificationManager.class).getNotificationChannel("galtatix_recording").getName());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(17, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(1, shadowOf(locations).getLocationRequests("gps").size());
        // A second start with a null intent must not add another location request.
        service.onStartCommand(null, 0, 2);
        assertEquals(1, shadowOf(locations).getLocationRequests("gps").size());
    }

    @Test
    public void storesValidFixesWithABreakOnlyOnTheFirst() throws Exception {
        start();
        long now = System.currentTimeMillis();
        send(fix(37.0, 5f, now));
        // Accuracy 20 arriving 1 s after the first fix still counts as valid; only the session's
        // first point gets breakBefore.
        send(fix(37.001, 20f, now + 1000));
        List<JSONObject> points = points();
        assertEquals(2, points.size());
        assertEquals(37.001, points.get(1).getDouble("lat"), 1e-9);
        assertTrue(points.get(0).getBoolean("breakBefore"));
        assertFalse(points.get(1).getBoolean("breakBefore"));
        assertEquals("s1", store.query("SELECT sessionId FROM points").get(0).getString("sessionId"));
    }

    @Test
    public void rejectsInvalidInaccurateStaleAndNotNewerFixes() throws Exception {
        RecordingService service = start().get();
        long now = System.currentTimeMillis();
        // Only this fix is stored, as the count of one below shows. The others fail, in order, on
        // latitude 91, a NaN latitude, accuracy 101, negative accuracy, no accuracy, a time equal
        // to the stored one, and a time a minute ahead.
        service.onLocationChanged(fix(37.0, 5f, now));
        service.onLocationChanged(fix(91.0, 5f, now + 10));
        service.onLocationChanged(fix(Double.NaN, 5f, now + 20));
        service.onLocationChanged(fix(37.001, 101f, now + 30));
        service.onLocationChanged(fix(37.001, -1f, now + 40));
        Location noAccuracy = fix(37.002, 5f, now + 50);
        noAccuracy.removeAccuracy();
        service.onLocationChanged(noAccuracy);
        service.onLocationChanged(fix(37.003, 5f, now));
        service.onLocationChanged(fix(37.004, 5f, now + 60_000));
        // With lastPointTime 0 and the session started a minute earlier, a fix 31 s behind the
        // clock fails only on its age.
        service.sessionStartTime = now - 60_000;
        service.lastPointTime = 0;
        service.onLocationChanged(fix(37.005, 5f, now - 31_000));
        assertEquals(1, points().size());
        // Accuracy 100 is accepted where 101 was not.
        service.onLocationChanged(fix(37.006, 100f, now + 1000));
        assertEquals(2, points().size());
    }

    @Test
    public void aGapOfOverTwoMinutesBreaksTheLine() throws Exception {
        RecordingService service = start().get();
        long now = System.currentTimeMillis();
        // The fix at now - 1000 comes 121 s after lastPointTime, so it starts a new line; the
        // next, 1 s later, does not.
        service.sessionStartTime = now - 200_000;
        service.breakBefore = false;
        service.lastPointTime = now - 122_000;
        service.onLocationChanged(fix(37.0, 5f, now - 1000));
        service.onLocationChanged(fix(37.001, 5f, now));
        assertTrue(points().get(0).getBoolean("breakBefore"));
        assertFalse(points().get(1).getBoolean("breakBefore"));
    }

    @Test
    public void aFailedWriteStopsWithStorage() throws Exception {
        RecordingService service = start().get();
        // Dropping the table makes the service's next insert fail.
        store.getWritableDatabase().execSQL("DROP TABLE points");
        send(fix(37.0, 5f, System.currentTimeMillis()));
        assertEquals("storage", RecordingService.stopReason);
        assertFalse(RecordingService.recording);
        assertNull(service.sessionId);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(locations).getLocationRequests("gps").size());
    }

    @Test
    public void gpsOffAndOnSetAndClearTheStopReason() {
        start();
        shadowOf(locations).setProviderEnabled("gps", false);
        // Idling delivers the provider change to the service.
        ShadowLooper.idleMainLooper();
        assertEquals("gps_disabled", RecordingService.stopReason);
        shadowOf(locations).setProviderEnabled("gps", true);
        ShadowLooper.idleMainLooper();
        assertNull(RecordingService.stopReason);
    }

    @Test
    public void destroyStopsUpdatesAndClosesTheStore() {
        ServiceController<RecordingService> controller = start();
        // The service's own store must be closed, not the test's.
        android.database.sqlite.SQLiteDatabase db = controller.get().store.getWritableDatabase();
        controller.destroy();
        assertFalse(RecordingService.recording);
        assertNull(RecordingService.instance);
        assertEquals(0, shadowOf(locations).getLocationRequests("gps").size());
        assertFalse(db.isOpen());
    }

    @Test
    public void startStopsWithoutSessionPermissionOrGps() {
        // endedAt 1 closes every session, so start finds none and stops without a reason.
        store.getWritableDatabase().execSQL("UPDATE sessions SET endedAt = 1");
        RecordingService service = start().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(RecordingService.stopReason);
        store.getWritableDatabase().execSQL("INSERT INTO sessions(id) VALUES(?)", new Object[]{"s2"});
        shadowOf(locations).setProviderEnabled("gps", false);
        service = start().get();
        assertEquals("gps_disabled", RecordingService.stopReason);
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(app).denyPermissions(MainActivityTest.FINE);
        // The service is built directly rather than through start, because start would grant the
        // permission again.
        service = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1).get();
        assertEquals("permission", RecordingService.stopReason);
        assertFalse(RecordingService.recording);
    }
}
