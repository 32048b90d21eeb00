/*
 * Records GPS fixes for the active session as JSON rows in the points table of a PointStore.
 * onStartCommand starts recording only if there is an active session, the permission is held and
 * GPS is enabled. It then takes lastPointTime from the newest stored point, posts an ongoing
 * notification and subscribes to GPS updates on the main looper. onLocationChanged filters each
 * fix and inserts it, and a storage failure stops the service. The static recording, stopReason
 * and instance fields expose state to the rest of the process. stopReason holds "gps_disabled",
 * "permission", "storage" or null.
 */
package app.galtatix.galtatix;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import common.ForegroundHelper;

import common.PointStore;

import org.json.JSONObject;

import query.RowList;

public final class RecordingService extends Service implements LocationListener {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static RecordingService instance;

    /**
     * True only from a successful start until onDestroy or a storage failure.
     */
    public static boolean recording;

    public static String stopReason;

    /**
     * Fixes must be strictly later than this, so duplicate and out-of-order fixes are dropped.
     */
    public long lastPointTime;

    public LocationManager locationManager;

    /**
     * Set just before updates are requested, so cached fixes from before the start are rejected.
     */
    public long sessionStartTime;

    public PointStore store;

    public String sessionId;

    /**
     * When true, the next stored point starts a new segment. It is set again on every start and
     * after a failure.
     */
    public boolean breakBefore = true;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        this.store = new PointStore(this);
        this.locationManager = getSystemService(LocationManager.class);
    }

    @Override
    public final void onDestroy() {
        this.locationManager.removeUpdates(this);
        recording = false;
        instance = null;
        this.store.close();
        super.onDestroy();
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Fixes that arrive when no session is recording are ignored.
        if (this.sessionId != null && recording) {
            long currentTimeMillis = System.currentTimeMillis();
            // Only keep valid, accurate enough and recent fixes
            if (Math.abs(location.getLatitude()) <= Double.MAX_VALUE && Math.abs(location.getLongitude()) <= Double.MAX_VALUE && -90.0d <= location.getLatitude() && location.getLatitude() <= 90.0d && -180.0d <= location.getLongitude() && location.getLongitude() <= 180.0d && location.hasAccuracy() && !(location.getAccuracy() < 0.0f) && !(location.getAccuracy() > 100.0f) && location.getTime() >= this.sessionStartTime && location.getTime() > this.lastPointTime && currentTimeMillis - location.getTime() <= 30000 && location.getTime() <= currentTimeMillis + 5000) {
                // The absolute-value checks reject NaN and infinity. Accuracy must be 0–100 m, and
                // the fix may be at most 30 s old and at most 5 s ahead of the clock.
                try {
                    JSONObject point = new JSONObject().put("lat", location.getLatitude()).put("lon", location.getLongitude()).put("accuracy", location.getAccuracy()).put("time", location.getTime());
                    // A missing altitude is stored as JSON null, so the key is always present.
                    Object altitude = JSONObject.NULL;
                    if (location.hasAltitude()) {
                        altitude = location.getAltitude();
                    }
                    // Example: with lastPointTime 1,000,000 and a fix at 1,130,000, the 130 s gap
                    // exceeds 120 s, so the point starts a new segment.
                    point.put("altitude", altitude).put("breakBefore", this.breakBefore || location.getTime() - this.lastPointTime > 120000);
                    Object[] args = {this.sessionId, location.getTime(), point.toString()};
                    // Time also gets its own column so onStartCommand can find the newest point.
                    this.store.getWritableDatabase().execSQL("INSERT INTO points(sessionId,time,json) VALUES(?,?,?)", args);
                    // Advanced only after the insert succeeds.
                    this.lastPointTime = location.getTime();
                    this.breakBefore = false;
                    // A stored fix clears an earlier reason such as gps_disabled.
                    stopReason = null;
                } catch (Exception unused) {
                    // Any failure while building or inserting the point ends recording and the
                    // service.
                    stopReason = "storage";
                    this.locationManager.removeUpdates(this);
                    recording = false;
                    this.sessionId = null;
                    this.breakBefore = true;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
            }
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // Updates come only from GPS. Disabling it records a reason but leaves recording running.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            stopReason = "gps_disabled";
        }
    }

    @Override
    public final void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            stopReason = null;
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while already recording does nothing.
        if (!recording) {
            try {
                JSONObject session = this.store.activeSession();
                if (session == null) {
                    stopSelf();
                    return START_NOT_STICKY;
                } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The catch below turns this into stopReason "permission".
                    throw new SecurityException();
                } else {
                    if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        stopReason = "gps_disabled";
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    this.sessionId = session.getString("id");
                    RowList rows = this.store.query("SELECT time FROM points WHERE sessionId=? ORDER BY time DESC LIMIT 1", this.sessionId);
                    // Resuming from the newest stored point keeps stored times strictly increasing
                    // across restarts. An empty session starts at 0.
                    this.lastPointTime = rows.isEmpty() ? 0 : rows.get(0).getLong("time");
                    // The first point after each start begins a new segment.
                    this.breakBefore = true;
                    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("galtatix_recording", getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW));
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new Notification.Builder(this, "galtatix_recording").setSmallIcon(R.drawable.ic_recording).setContentTitle("GALTATIX").setContentText(getString(R.string.recording_notification)).setContentIntent(contentIntent).setOngoing(true).build();
                    // From API 29 the helper is used; older versions call startForeground directly
                    // with id 17.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ForegroundHelper.startForeground(this, notification);
                    } else {
                        startForeground(17, notification);
                    }
                    this.sessionStartTime = System.currentTimeMillis();
                    // Asks for fixes at most every 3000 ms or 5 m, delivered on the main thread.
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 5.0f, this, Looper.getMainLooper());
                    recording = true;
                    stopReason = null;
                    // Every path returns START_NOT_STICKY, so the system does not recreate the
                    // service after killing it.
                    return START_NOT_STICKY;
                }
            } catch (SecurityException unused) {
                stopReason = "permission";
                stopSelf();
            } catch (Exception unused) {
                stopReason = "storage";
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
