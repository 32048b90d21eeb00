/*
 * Runs the phone-side recording service over a file of fixes, named by the fixes system property,
 * and prints what it stores. It reuses RecordingServiceTest: openSession prepares the open
 * session, GPS and permission, and start launches the service. send then delivers each parsed fix
 * after moving the main looper on 3 s. At the end it prints every stored point in time order, then
 * the final stop reason.
 */
package app.galtatix.galtatix;

import android.location.Location;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the phone app in Robolectric, its host, as the README says: mvn -q test -Dtest=PhoneRun -Dfixes=FILE. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    @Test
    public void run() throws Exception {
        // The part of the app that opens a hike is not in this project: openSession writes the row it would.
        RecordingServiceTest phone = new RecordingServiceTest();
        phone.openSession();
        phone.start();
        System.out.println("recording: " + RecordingService.recording);
        // One fix a line, "latitude longitude accuracy [altitude]", stamped when the GPS gives it, 3 s after the last.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
            // The split runs before the skip check, but a skipped line's fields are never read.
            String[] fields = line.trim().split("\\s+");
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The 2 ms pause gives each fix its own currentTimeMillis stamp, so no fix is refused
            // for being no newer than the one before.
            Thread.sleep(2);
            Location fix = new Location("gps");
            fix.setLatitude(Double.parseDouble(fields[0]));
            fix.setLongitude(Double.parseDouble(fields[1]));
            fix.setAccuracy(Float.parseFloat(fields[2]));
            // Altitude is optional: a line with three fields leaves it unset.
            if (fields.length > 3) {
                fix.setAltitude(Double.parseDouble(fields[3]));
            }
            fix.setTime(System.currentTimeMillis());
            phone.send(fix);
        }
        for (JSONObject row : phone.store.query("SELECT sessionId, time, json FROM points ORDER BY time")) {
            System.out.println(row);
        }
        System.out.println("stopReason: " + RecordingService.stopReason);
    }
}
