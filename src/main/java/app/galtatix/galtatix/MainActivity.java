/*
 * Asks for fine location permission when created and, once it is granted, starts RecordingService
 * as a foreground service. The onGranted and errorSink fields are one-shot callbacks: both are set
 * in onCreate and cleared by the first result for request 71. The PointStore opened in onCreate is
 * closed in onDestroy.
 */
package app.galtatix.galtatix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import base.BaseActivity;

import common.OnGranted;

import common.PointStore;

import events.EventSink;

public final class MainActivity extends BaseActivity {

    public PointStore store;

    public EventSink errorSink;

    public OnGranted onGranted;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recording starts once the location permission is granted; a refusal is only logged here.
        this.store = new PointStore(this);
        this.onGranted = () -> startForegroundService(new Intent(this, RecordingService.class));
        this.errorSink = (code, message, details) -> Log.w("GALTATIX", code);
        // Request code 71 is the only code onRequestPermissionsResult acts on.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 71);
    }

    @Override
    public final void onDestroy() {
        // The sink is still set only if no result for request 71 arrived, so leaving before an
        // answer logs "error".
        if (this.errorSink != null) {
            this.errorSink.error("error", null, null);
        }
        this.errorSink = null;
        this.onGranted = null;
        if (this.store != null) {
            this.store.close();
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 71) {
            OnGranted onGranted = this.onGranted;
            EventSink errorSink = this.errorSink;
            // Clearing both fields before acting makes the callbacks fire at most once, even on a
            // repeated result or a later onDestroy.
            this.onGranted = null;
            this.errorSink = null;
            // The grant state is checked again instead of reading grantResults.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (onGranted != null) {
                    onGranted.run();
                }
            } else if (errorSink != null) {
                errorSink.error("permission", null, null);
            }
        }
    }
}
