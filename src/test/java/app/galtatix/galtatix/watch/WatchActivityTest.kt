/*
 * Robolectric tests of WatchActivity against a Phone that answers with running() or a variant of
 * it. launch sets that state before setup, so the activity's first snapshot request is answered.
 * push sends an unrequested state on /galtatix/state. The tests cover which pushed states replace
 * the shown one, and the disconnected, unavailable, stale and no-session screens. They also cover
 * the five running pages and swipes, JSON commands and their replies, the off-route buzz, and
 * starting and stopping WatchWorkoutService for heart rate.
 */
package app.galtatix.galtatix.watch

import android.content.pm.PackageManager
import android.view.HapticFeedbackConstants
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The shown texts come from these numbers. elapsedSeconds 3725 shows as 1:02:05, distanceM 5230 as
 * 5.2 km and remainingM 3400 as Remaining 3.4 km. Weather stamped 120 s ago shows as Last update 2
 * min.
 */
fun running(): JSONObject = JSONObject(
  """{"schema":1,"language":"en","sessionId":"s1","running":true,"paused":false,"guidance":"left","turnM":120,"remainingM":3400,
  "estimatedArrival":${System.currentTimeMillis() + 3_600_000},"altitudeM":812,"elevation":[[0,300],[2500,500],[5000,400]],"progressM":2500,
  "plot":[[[0.1,0.9],[0.5,0.4],[0.9,0.1]]],"position":[0.5,0.4],"distanceM":5230,"elapsedSeconds":3725,
  "weather":{"description":"Clear","temperature":12.4,"windFrom":"NW","windMps":3.2,"updatedAt":${System.currentTimeMillis() - 120_000}}}""",
)

@RunWith(RobolectricTestRunner::class)
class WatchActivityTest {
  private val phone = Phone()

  // enabled is static and other tests set it, so each test starts with it off.
  @Before fun reset() { WatchWorkoutService.enabled = false }

  // Covers every id a test may join, so no node carries over into the next test.
  @After fun leave() { listOf("phone", "phone2", Wearable.LOCAL_NODE).forEach(Wearable::disconnect) }

  private fun launch(state: JSONObject? = running()) = Robolectric.buildActivity(WatchActivity::class.java).also { phone.state = state }.setup()

  private fun push(state: JSONObject, from: Phone = phone) { from.answer("/galtatix/state", state); ShadowLooper.idleMainLooper() }

  @Test fun replyIsShownAndOnlyANewerSchemaOneStateFromThePhoneReplacesIt() {
    val activity = launch().get()
    // Launching sends exactly one request, a snapshot.
    assertEquals("snapshot", phone.requests.single().getString("kind"))
    assertTrue("Turn left" in activity.texts())
    // Stamped 1 s ahead, so it is newer than the launch reply.
    val newer = running().put("guidance", "right").put("updatedAt", System.currentTimeMillis() + 1000)
    // None of the next four pushes may replace the shown state: schema 2, an older updatedAt, a
    // 60,000-character pad, and the same state sent from phone2.
    push(JSONObject(newer.toString()).put("schema", 2))
    push(JSONObject(newer.toString()).put("updatedAt", System.currentTimeMillis() - 10_000))
    push(JSONObject(newer.toString()).put("pad", "x".repeat(60_000)))
    push(newer, Phone("phone2"))
    assertTrue("Turn left" in activity.texts())
    push(newer)
    assertTrue("Turn right" in activity.texts())
  }

  @Test fun aPhoneSilentFor10sLeavesTheDisconnectedScreen() {
    val activity = launch().get()
    phone.state = null
    // After 15 s with no answers, the watch has sent one more request and still shows the old
    // state; 10 s later it shows the disconnected screen.
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
    assertEquals(2, phone.requests.size)
    assertTrue("Turn left" in activity.texts())
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    assertTrue(activity.texts().containsAll(listOf("Connection lost", "Open GALTATIX on your phone", "Reconnect")))
  }

  @Test fun noPhoneOrTwoNearbyAreUnavailableAtOnce() {
    val second = Phone("phone2").also { it.state = running() }
    val activity = launch().get()
    // With two phones nearby, no request goes to either.
    assertEquals(0, phone.requests.size + second.requests.size)
    // No state has set a language yet, so the label is the Korean fallback that WatchWordsTest
    // shows.
    assertTrue(activity.chip("다시 연결").isEnabled)
    Wearable.disconnect("phone2")
    activity.tap("다시 연결")
    // Once phone2 has left, reconnecting reaches the single phone and shows its state.
    assertTrue("Turn left" in activity.texts())
    Wearable.disconnect("phone")
    // The label is now English, taken from the state's language.
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
    assertTrue(activity.chip("Reconnect").isEnabled)
  }

  @Test fun runningPagesShowTheStateAndSwipeOrRouteChipTurnThem() {
    val activity = launch().get()
    assertTrue(activity.texts().containsAll(listOf("Turn left", "120 m", "Remaining 3.4 km", "1 / 5")))
    assertTrue(activity.texts().any { it.startsWith("Estimated arrival ") })
    // The route chip jumps to page 2, whose labels 500m and 300m come from the elevation pairs.
    activity.tap("Route & elevation")
    assertTrue(activity.texts().containsAll(listOf("Route & elevation · 812 m", "500m", "300m")))
    activity.swipe()
    assertTrue(activity.texts().containsAll(listOf("Recording", "5.2 km", "1:02:05", "Heart rate —", "Take a break", "Measure heart rate", "3 / 5")))
    activity.swipe()
    assertTrue(activity.texts().containsAll(listOf("Weather now", "Clear", "12°", "NW", "3.2 m/s", "Last update 2 min", "4 / 5")))
    activity.swipe()
    assertTrue(activity.texts().containsAll(listOf("Recording controls", "Take a break", "Finish hike", "5 / 5")))
    activity.swipe(next = false)
    assertTrue("4 / 5" in activity.texts())
  }

  @Test fun staleStateAndNoSessionHaveTheirScreens() {
    // A state 40 s old, in Chinese, gives the disconnected screen in Chinese.
    val activity = launch(running().put("updatedAt", System.currentTimeMillis() - 40_000).put("language", "zh")).get()
    assertTrue(activity.texts().containsAll(listOf("连接已断开", "请在手机上打开 GALTATIX", "重新连接")))
    // This state has no updatedAt, so Phone stamps it with the current time.
    push(JSONObject("""{"schema":1,"language":"en","sessionId":null}"""))
    assertTrue(activity.texts().containsAll(listOf("Start your hike on your phone", "Refresh")))
  }

  @Test fun commandsGoAsJsonAndTheirReplyShows() {
    val activity = launch().get()
    // Two swipes reach page 3, where the break chip is.
    activity.swipe(); activity.swipe()
    // Set before the tap, so the reply to the command carries the paused state with status ok.
    phone.state = running().put("paused", true)
    phone.status = "ok"
    activity.tap("Take a break")
    val pause = phone.commands().single()
    // The command's commandId equals the requestId of the request that carried it.
    assertEquals(listOf("pause", "s1", phone.requests.last().getString("requestId")), listOf(pause.getString("action"), pause.getString("sessionId"), pause.getString("commandId")))
    assertTrue(System.currentTimeMillis() - pause.getLong("issuedAt") in 0..5_000)
    assertTrue(activity.texts().containsAll(listOf("Taking a break", "Keep walking")))
    activity.swipe(); activity.swipe()
    // Finish hike opens a confirmation; Save and finish then sends the command.
    activity.tap("Finish hike")
    assertTrue(activity.texts().containsAll(listOf("Finish this hike?", "Save and finish")))
    phone.state = JSONObject("""{"schema":1,"language":"en","sessionId":null}""")
    activity.tap("Save and finish")
    assertEquals("finish", phone.commands().last().getString("action"))
    assertTrue("Hike saved" in activity.texts())
  }

  @Test fun noCommandGoesOutWithStaleState() {
    // The state is 29 s old at launch, and the 1.1 s sleep ages it to 30.1 s before the tap.
    val activity = launch(running().put("updatedAt", System.currentTimeMillis() - 29_000)).get()
    // Four swipes reach page 5, the controls page, which also has Take a break.
    repeat(4) { activity.swipe() }
    Thread.sleep(1_100)
    activity.tap("Take a break")
    assertEquals(listOf<JSONObject>(), phone.commands())
    assertTrue("Check your phone connection" in activity.texts())
  }

  @Test fun goingOffRouteBuzzesOnlyOnTheChange() {
    val activity = launch().get()
    val window = shadowOf(activity.window.decorView)
    assertFalse(window.lastHapticFeedbackPerformed() == HapticFeedbackConstants.LONG_PRESS)
    // Each push is 1 ms newer than the last, so it replaces the shown state.
    push(running().put("guidance", "offRoute").put("updatedAt", System.currentTimeMillis() + 1))
    assertEquals(HapticFeedbackConstants.LONG_PRESS, window.lastHapticFeedbackPerformed())
    // Overwrites the recorded feedback, so a second LONG_PRESS would show up below.
    activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    push(running().put("guidance", "offRoute").put("updatedAt", System.currentTimeMillis() + 2))
    // Still CONFIRM: staying off route does not buzz again.
    assertEquals(HapticFeedbackConstants.CONFIRM, window.lastHapticFeedbackPerformed())
    assertTrue("You are off course" in activity.texts())
  }

  @Test fun measureHeartRateAsksThenStartsTheWorkoutServiceUntilTheSessionChanges() {
    val activity = launch().get()
    activity.swipe(); activity.swipe()
    activity.tap("Measure heart rate")
    val request = shadowOf(activity).lastRequestedPermission
    // Body sensors are requested with request code 91.
    assertEquals(listOf(91, "android.permission.BODY_SENSORS"), listOf(request.requestCode, request.requestedPermissions.single()))
    activity.onRequestPermissionsResult(91, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    ShadowLooper.idleMainLooper()
    assertTrue("No heart rate. Check permission and watch fit" in activity.texts())
    assertNull(shadowOf(activity).nextStartedService)
    // Granted in the shadow first, so a permission check made after the callback passes.
    shadowOf(activity.application).grantPermissions("android.permission.BODY_SENSORS")
    activity.onRequestPermissionsResult(91, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    val started = shadowOf(activity).nextStartedService
    assertEquals(WatchWorkoutService::class.java.name, started.component!!.className)
    assertEquals(listOf("s1", "phone", "en"), listOf("sessionId", "phoneId", "language").map(started::getStringExtra))
    // Drains earlier stop records, so the next one can come only from the session change.
    while (shadowOf(activity).nextStoppedService != null) Unit
    push(running().put("sessionId", "s2").put("updatedAt", System.currentTimeMillis() + 1))
    assertEquals(WatchWorkoutService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
  }

  @Test fun reopeningMidWorkoutKeepsTheWorkoutServiceOfTheSameSession() {
    // Marks the workout service as already running.
    WatchWorkoutService.enabled = true
    val activity = launch().get()
    assertTrue("Turn left" in activity.texts())
    assertNull(shadowOf(activity).nextStoppedService)
  }
}
