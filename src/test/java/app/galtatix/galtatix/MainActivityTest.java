/*
 * Robolectric tests of MainActivity's location permission flow. answer plays the system's reply to
 * the last permission request, and logged collects the messages logged under the GALTATIX tag.
 * Each test then checks which service was started and what was logged. Two grants give one service
 * start, two denials give one "permission" message, and destroy gives one "error" message, cleared
 * callback fields and a closed store.
 */
package app.galtatix.galtatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";

    static void answer(Activity activity, boolean granted) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // MainActivity must ask with request code 71, and the same code is passed back below.
        assertEquals(71, request.requestCode);
        if (granted) {
            // The grant goes into the shadow application before the callback, so a permission
            // check made inside the callback sees it.
            shadowOf(activity.getApplication()).grantPermissions(FINE);
        }
        // The values 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        activity.onRequestPermissionsResult(71, request.requestedPermissions, new int[]{granted ? 0 : -1});
    }

    static List<String> logged() {
        // Only the message text is kept, in the order it was logged.
        return ShadowLog.getLogsForTag("GALTATIX").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void grantedPermissionStartsRecordingServiceOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(activity, true);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
        // A second grant must start nothing more and log nothing.
        answer(activity, true);
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(List.of(), logged());
    }

    @Test
    public void deniedPermissionTellsTheSinkOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(activity, false);
        // Two denials must produce a single message.
        answer(activity, false);
        assertEquals(List.of("permission"), logged());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void destroyTellsPendingSinkAndClosesStore() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The database is taken before destroy so that the same object can be checked as closed
        // afterwards.
        SQLiteDatabase db = activity.store.getWritableDatabase();
        controller.pause().stop().destroy();
        assertEquals(List.of("error"), logged());
        assertNull(activity.onGranted);
        assertNull(activity.errorSink);
        assertFalse(db.isOpen());
    }
}
