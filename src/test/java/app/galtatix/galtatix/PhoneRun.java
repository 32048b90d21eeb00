package app.galtatix.galtatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import common.PointStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the phone app in Robolectric, its host, as the README says: mvn -q test -Dtest=PhoneRun -Dfixes=FILE. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The part of the app that opens a hike is not in this project: this is the row it would write.
        PointStore store = new PointStore(app);
        store.getWritableDatabase().execSQL("INSERT INTO sessions(id) VALUES(?)", new Object[]{"hike-1"});
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled("gps", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.answer(activity, true);
        Robolectric.buildService(RecordingService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("recording: " + RecordingService.recording);
        // One fix a line, "latitude longitude accuracy [altitude]", stamped when the GPS gives it, 3 s after the last.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
            String[] fields = line.trim().split("\\s+");
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Thread.sleep(2);
            Location fix = new Location("gps");
            fix.setLatitude(Double.parseDouble(fields[0]));
            fix.setLongitude(Double.parseDouble(fields[1]));
            fix.setAccuracy(Float.parseFloat(fields[2]));
            if (fields.length > 3) {
                fix.setAltitude(Double.parseDouble(fields[3]));
            }
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
        }
        for (JSONObject row : store.query("SELECT sessionId, time, json FROM points ORDER BY time")) {
            System.out.println(row);
        }
        System.out.println("stopReason: " + RecordingService.stopReason);
    }
}
