/*
 * Runs a watch foreground service that reads the heart-rate sensor while a phone-side workout
 * session runs, and keeps running only while the phone keeps confirming that session.
 * onStartCommand stores the phone node and session, posts the ongoing notification, takes a timed
 * wake lock, starts the sensor and starts a loop that sends a snapshot request every 10 seconds.
 * Each request carries a recent reading when one exists. The matching reply renews the lease and
 * wake lock and turns collection on or off by the paused flag. A send error, an unanswered
 * request, a rejected reply or 30 seconds without renewal stops the service.
 */
package app.galtatix.galtatix.watch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

class WatchWorkoutService : Service(), SensorEventListener, MessageClient.OnMessageReceivedListener {
  companion object {
    /**
     * True from a successful start until onDestroy; onStartCommand also uses it to turn away a
     * second start.
     */
    @Volatile var enabled = false
    @Volatile var failed = false
    @Volatile var bpm: Float? = null
    /**
     * Milliseconds on the elapsed-realtime clock, because request subtracts it from
     * SystemClock.elapsedRealtime; 0 means no reading.
     */
    @Volatile var measuredAt = 0L
    // The phone's reply must describe the same running session and be no older than 30 seconds.
    fun acceptsLease(body: JSONObject, session: String, now: Long) = session.isNotBlank() &&
        body.optString("status") !in setOf("unknown", "unavailable") &&
        (body.optJSONObject("state") ?: body).let { it.optInt("schema") == 1 && it.optString("sessionId") == session && it.optBoolean("running") && it.optLong("updatedAt") > 0 && now - it.optLong("updatedAt") in -29_999..29_999 }
  }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private var session = ""
  private var phone = ""
  /**
   * Id of the one outstanding request; null lets request send the next one.
   */
  private var pending: String? = null
  private var paused = false
  private var collecting = false
  /**
   * Elapsed time of the start or of the last accepted reply; the loop stops the service once it is
   * 30 seconds old.
   */
  private var lease = 0L
  private var wake: PowerManager.WakeLock? = null
  private val sensors get() = getSystemService(SENSOR_SERVICE) as SensorManager
  private val messages get() = Wearable.getMessageClient(this)
  override fun onBind(intent: Intent?) = null

  override fun onCreate() {
    super.onCreate()
    messages.addListener(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "stop") {
      stopSelf()
      return START_NOT_STICKY
    }
    val nextPhone = intent?.getStringExtra("phoneId").orEmpty()
    val nextSession = intent?.getStringExtra("sessionId").orEmpty()
    if (nextSession.isBlank() || nextPhone.isBlank()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A repeated start for the same phone and session is ignored, while a different pair stops the
    // running service instead of switching to it.
    if (enabled) {
      if (nextSession != session || nextPhone != phone) stopSelf()
      return START_NOT_STICKY
    }
    session = nextSession
    phone = nextPhone
    lease = SystemClock.elapsedRealtime()
    failed = false
    try {
      val open = PendingIntent.getActivity(this, 0, Intent(this, WatchActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val language = intent?.getStringExtra("language") ?: "ko"
      val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("galtatix_workout", "GALTATIX", NotificationManager.IMPORTANCE_LOW))
        Notification.Builder(this, "galtatix_workout")
      } else {
        @Suppress("DEPRECATION") Notification.Builder(this)
      })
        .setSmallIcon(android.R.drawable.ic_menu_compass)
        .setContentTitle("GALTATIX")
        .setContentText(WatchWords.text("heartUse", language))
        .setContentIntent(open)
        .setOngoing(true)
        .build()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(58, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
      else startForeground(58, notification)
      // Not reference-counted, so each acquire(35_000) after a reply resets the timeout instead of
      // stacking, and one release frees it.
      wake = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GALTATIX:workout").apply {
        setReferenceCounted(false)
        acquire(35_000)
      }
      enabled = true
      collect()
      scope.launch {
        while (isActive && enabled) {
          // With a request every 10 seconds, the lease outlives about three rounds without an
          // accepted reply.
          if (SystemClock.elapsedRealtime() - lease >= 30_000) {
            failed = true
            stopSelf()
            break
          }
          request()
          delay(10_000)
        }
      }
    } catch (_: Exception) {
      failed = true
      stopSelf()
    }
    return START_NOT_STICKY
  }

  private fun collect() {
    // When paused, collect does nothing; the next unpaused reply calls it again.
    if (paused || collecting) return
    val sensor = sensors.getDefaultSensor(Sensor.TYPE_HEART_RATE)
    if (sensor == null) {
      failed = true
      stopSelf()
      return
    }
    collecting = try {
      sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    } catch (_: SecurityException) {
      false
    }
    if (!collecting) {
      failed = true
      stopSelf()
    }
  }

  private fun request() {
    // Skips the round while a reply is still awaited, so requests never overlap.
    if (pending != null) return
    val id = UUID.randomUUID().toString()
    pending = id
    val envelope = JSONObject().put("requestId", id).put("kind", "snapshot")
    val age = SystemClock.elapsedRealtime() - measuredAt
    // The reading goes out with a wall-clock time: a reading 4,000 ms old is stamped
    // currentTimeMillis minus 4,000.
    if (!paused && bpm != null && age in 0..29_999) envelope.put("heart", JSONObject().put("sessionId", session).put("bpm", bpm).put("measuredAt", System.currentTimeMillis() - age))
    scope.launch {
      try {
        messages.sendMessage(phone, "/galtatix/request", envelope.toString().toByteArray()).await()
      } catch (_: Exception) {
        // The failure counts only if this request is still the outstanding one.
        if (pending == id) {
          failed = true
          stopSelf()
        }
      }
      // Ten seconds after sending, a request that is still unanswered stops the service.
      delay(10_000)
      if (pending == id) {
        failed = true
        stopSelf()
      }
    }
  }

  override fun onMessageReceived(event: MessageEvent) {
    val id = pending ?: return
    // Only a reply from the stored phone, on the path for the current request id and under 60,000
    // bytes, is read.
    if (event.sourceNodeId != phone || event.path != "/galtatix/reply/$id" || event.data.size > 60_000) return
    val body = try {
      JSONObject(String(event.data))
    } catch (_: Exception) {
      return
    }
    scope.launch {
      // Rechecked on the main thread because another reply or the timeout may have settled this
      // request first.
      if (pending != id) return@launch
      pending = null
      val accepted = acceptsLease(body, session, System.currentTimeMillis())
      if (!accepted) {
        // A rejected lease stops the service without setting failed.
        stopSelf()
        return@launch
      }
      lease = SystemClock.elapsedRealtime()
      paused = (body.optJSONObject("state") ?: body).optBoolean("paused")
      wake?.acquire(35_000)
      // Pausing drops the sensor and clears the last reading, so no heart value is sent while
      // paused.
      if (paused) {
        sensors.unregisterListener(this@WatchWorkoutService)
        collecting = false
        bpm = null
        measuredAt = 0
      } else collect()
    }
  }

  override fun onSensorChanged(event: SensorEvent) {
    val age = SystemClock.elapsedRealtimeNanos() - event.timestamp
    val value = event.values.firstOrNull() ?: return
    // The event timestamp is in nanoseconds, so the reading must be 0 to 30 seconds old;
    // unreliable or non-finite values are dropped.
    if (collecting && !paused && event.sensor.type == Sensor.TYPE_HEART_RATE && event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE && age in 0..30_000_000_000 && abs(value).isFinite()) {
      // Keeps only readings above 0 and up to 300 bpm.
      if (value <= 0f || value > 300f) return
      bpm = value
      measuredAt = event.timestamp / 1_000_000
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  override fun onDestroy() {
    enabled = false
    bpm = null
    measuredAt = 0
    sensors.unregisterListener(this)
    messages.removeListener(this)
    scope.cancel()
    // The wake lock may already have timed out, so it is released only while held.
    wake?.takeIf { it.isHeld }?.release()
    wake = null
    stopForeground(true)
    super.onDestroy()
  }
}
