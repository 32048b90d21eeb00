/*
 * Robolectric tests of WatchWorkoutService, which reads the heart-rate sensor and sends lease
 * requests to the phone. Each test gets a Phone answering with running() and a shadow heart
 * sensor, and the static enabled, failed and bpm fields are reset first. The tests cover which
 * readings count, the rules of acceptsLease, and pausing on a paused reply. They also cover
 * stopping on no reply, a failed send, a rejection, a stop action or another session.
 */
package app.galtatix.galtatix.watch

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class WatchWorkoutServiceTest {
  private val phone = Phone().also { it.state = running() }
  private val app = RuntimeEnvironment.getApplication()
  private val sensors = app.getSystemService(SensorManager::class.java)
  /**
   * A shadow heart-rate sensor; reset adds it to the sensor manager before each test.
   */
  private val heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE)

  @Before fun reset() {
    WatchWorkoutService.enabled = false
    WatchWorkoutService.failed = false
    WatchWorkoutService.bpm = null
    shadowOf(sensors).addSensor(heart)
  }

  @After fun leave() { listOf("phone", Wearable.LOCAL_NODE).forEach(Wearable::disconnect) }

  private fun intent(session: String = "s1") = Intent(app, WatchWorkoutService::class.java).putExtra("sessionId", session).putExtra("phoneId", "phone").putExtra("language", "en")

  private fun start(): ServiceController<WatchWorkoutService> = Robolectric.buildService(WatchWorkoutService::class.java, intent()).create().startCommand(0, 1).also { ShadowLooper.idleMainLooper() }

  /**
   * ageNanos backdates the reading on the elapsed-realtime clock.
   */
  private fun beat(bpm: Float, accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH, ageNanos: Long = 0) = shadowOf(sensors).sendSensorEventToListeners(
    SensorEventBuilder.newBuilder().setSensor(heart).setValues(floatArrayOf(bpm)).setAccuracy(accuracy).setTimestamp(SystemClock.elapsedRealtimeNanos() - ageNanos).build(),
  )

  @Test fun leaseRequestsCarryAFreshBpmAndAcceptedRepliesKeepItRunningOrPauseIt() {
    val service = start().get()
    assertEquals("Measured heart rate is saved on your phone for private analysis", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
    // The service holds a wake lock while it runs.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    beat(72f)
    ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS)
    // The request at start plus four more within the 40 s; the second request is the first one
    // sent after the 72 bpm reading.
    assertEquals(5, phone.requests.size)
    assertEquals(72.0, phone.requests[1].getJSONObject("heart").getDouble("bpm"), 0.0)
    assertTrue(WatchWorkoutService.enabled)
    assertFalse(shadowOf(service).isStoppedBySelf)
    phone.state = running().put("paused", true)
    // A paused reply stops sensor listening and clears bpm.
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    assertFalse(shadowOf(sensors).hasListener(service))
    assertNull(WatchWorkoutService.bpm)
  }

  @Test fun onlyReliableFreshReadingsAbove0UpTo300Count() {
    start()
    // Refused: 0, 301, an unreliable reading and one 31 s old. The value 300 itself counts.
    beat(0f)
    beat(301f)
    beat(80f, SensorManager.SENSOR_STATUS_UNRELIABLE)
    beat(80f, ageNanos = 31_000_000_000)
    assertNull(WatchWorkoutService.bpm)
    beat(300f)
    assertEquals(300f, WatchWorkoutService.bpm)
  }

  @Test fun acceptsLeaseOnlyForTheSameRunningSessionWithinThirtySeconds() {
    val now = 1_000_000L
    val state = JSONObject().put("schema", 1).put("sessionId", "s1").put("running", true).put("updatedAt", now - 29_999)
    // The reply may carry the state wrapped under state, or be the bare state.
    assertTrue(WatchWorkoutService.acceptsLease(JSONObject().put("state", state), "s1", now))
    assertTrue(WatchWorkoutService.acceptsLease(state, "s1", now))
    assertFalse(WatchWorkoutService.acceptsLease(state, "", now))
    assertFalse(WatchWorkoutService.acceptsLease(state, "s2", now))
    // At now + 1 the state is exactly 30,000 ms old and is no longer accepted. At now - 60,000 its
    // updatedAt lies ahead of now.
    assertFalse(WatchWorkoutService.acceptsLease(state, "s1", now + 1))
    assertFalse(WatchWorkoutService.acceptsLease(state, "s1", now - 60_000))
    assertFalse(WatchWorkoutService.acceptsLease(JSONObject().put("state", state).put("status", "unknown"), "s1", now))
    assertFalse(WatchWorkoutService.acceptsLease(JSONObject().put("state", state).put("status", "unavailable"), "s1", now))
    // Each variant breaks one rule: schema 2, not running, or updatedAt 0.
    for ((key, value) in listOf("schema" to 2, "running" to false, "updatedAt" to 0)) {
      assertFalse(WatchWorkoutService.acceptsLease(JSONObject(state.toString()).put(key, value), "s1", now))
    }
  }

  @Test fun noReplyOrAFailedSendFailsAndStopsButARejectionOnlyStops() {
    phone.state = null
    val silent = start()
    // No reply within 10 s sets failed and stops the service.
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    assertTrue(shadowOf(silent.get()).isStoppedBySelf)
    assertTrue(WatchWorkoutService.failed)
    silent.destroy()
    Wearable.disconnect("phone")
    // With the phone disconnected, the send fails and the service stops at once.
    val unsent = start()
    assertTrue(shadowOf(unsent.get()).isStoppedBySelf)
    assertTrue(WatchWorkoutService.failed)
    unsent.destroy()
    // Rejoins as phone with a state for s2, which refuses the s1 lease without setting failed.
    Phone().state = running().put("sessionId", "s2")
    val rejected = start().get()
    assertTrue(shadowOf(rejected).isStoppedBySelf)
    assertFalse(WatchWorkoutService.failed)
  }

  @Test fun theStopActionOrAStartForAnotherSessionStopsIt() {
    val controller = start()
    // A repeat start for the same session keeps it running; a start for s2 stops it.
    controller.withIntent(intent("s1")).startCommand(0, 2)
    assertFalse(shadowOf(controller.get()).isStoppedBySelf)
    controller.withIntent(intent("s2")).startCommand(0, 3)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    controller.destroy()
    val other = start()
    // An intent whose action is stop also stops it.
    other.withIntent(Intent("stop")).startCommand(0, 2)
    assertTrue(shadowOf(other.get()).isStoppedBySelf)
  }
}
