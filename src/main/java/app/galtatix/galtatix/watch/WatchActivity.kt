/*
 * Mirrors a workout session that runs on a paired phone, on a Wear OS screen built with Compose.
 * While the activity is started, a loop asks the phone for a JSON snapshot every 15 s. Replies to
 * the current request and pushed state messages are accepted only from the phone node chosen by
 * the last send, and they replace the Compose-backed state when the schema matches and the
 * timestamp is not older. Screen renders one of four views from that state: a reconnect view when
 * the data is stale, a start prompt when there is no session, a finish confirmation, or a
 * five-page pager. Only one request is outstanding at a time; its pending flag is cleared by a
 * matching reply, a 10 s timeout or a send failure. Heart rate values are copied from
 * WatchWorkoutService's fields by the poll loop, and the service is started or stopped here
 * according to how fresh the session data is.
 */
package app.galtatix.galtatix.watch

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.view.HapticFeedbackConstants
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Colors
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Text
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes to the fields happen inside the Main-dispatched scope or inside runOnUiThread, so Compose
 * state is changed on the main thread.
 */
class WatchActivity : ComponentActivity(), MessageClient.OnMessageReceivedListener {
  /**
   * SupervisorJob keeps one failing child, such as a send or a timeout, from cancelling the poll
   * loop and the other launches.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val messages get() = Wearable.getMessageClient(this)
  /**
   * Null until a send finds a phone, and onMessageReceived drops every event whose source differs,
   * so nothing is accepted before the first successful capability lookup.
   */
  private var phoneId: String? = null
  /**
   * Id of the single outstanding request; a reply is matched by the path
   * /galtatix/reply/<requestId>. It is set to null on reply, timeout or failure.
   */
  private var requestId: String? = null
  /**
   * True from send until reply, timeout or failure; it makes send return early and disables every
   * Action chip.
   */
  private var pending by mutableStateOf(false)
  private var status by mutableStateOf<String?>(null)
  /**
   * Starts empty, so length() == 0 means no state has been accepted yet.
   */
  private var state by mutableStateOf(JSONObject())
  /**
   * elapsedRealtime of the last accepted state, or 0 for none. It is not Compose state;
   * recomposition comes from tick.
   */
  private var received = 0L
  /**
   * Compose state that changes on every poll pass and every accepted state, so fresh() and the
   * "seconds since update" label are re-read.
   */
  private var tick by mutableLongStateOf(0L)
  private var trusted by mutableStateOf(false)
  /**
   * True while the pager shows page 1; each snapshot request carries it as "map".
   */
  private var mapWanted = false
  private var heart by mutableStateOf<Float?>(null)
  private var heartAt by mutableLongStateOf(0L)
  private var heartEnabled by mutableStateOf(false)
  private var heartFailed by mutableStateOf(false)
  private var mapImage by mutableStateOf<JSONObject?>(null)
  private var poll: Job? = null
  private val red = Color(0xFFC41230)
  /**
   * From SDK 36 the health permission string is used, below that BODY_SENSORS.
   */
  private val heartPermission =
    if (Build.VERSION.SDK_INT >= 36) "android.permission.health.READ_HEART_RATE" else Manifest.permission.BODY_SENSORS
  private var timeout: Job? = null

  private fun text(key: String) = WatchWords.text(key, state.optString("language", "ko"))
  /**
   * Both clocks must agree. Less than 30 s of monotonic time since receipt, and the phone's
   * updatedAt within 30 s of the watch wall clock. Example: received 10 s ago, but updatedAt 40 s
   * behind the watch clock, gives stale.
   */
  private fun fresh() = trusted && received > 0 && SystemClock.elapsedRealtime() - received < 30_000 && abs(System.currentTimeMillis() - state.optLong("updatedAt")) < 30_000

  /**
   * optDouble yields NaN for a missing key, and abs(...).isFinite() rejects NaN and ±infinity,
   * which show "—". Example: 123.6 with " m" gives "124 m".
   */
  private fun number(key: String, suffix: String = "") =
    if (state.has(key) && !state.isNull(key) && abs(state.optDouble(key)).isFinite()) String.format("%.0f", state.optDouble(key)) + suffix else "—"

  /**
   * Example: 1234 gives "1.2 km", while 999.6 gives "1000 m" because the switch tests the raw
   * value before rounding.
   */
  private fun distance(key: String): String {
    val meters = state.optDouble(key)
    if (!abs(meters).isFinite() || meters < 0) return "—"
    return if (meters >= 1000) String.format("%.1f km", meters / 1000) else String.format("%.0f m", meters)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registered until onDestroy, so messages are still handled while stopped, even though polling
    // is not.
    messages.addListener(this)
    setContent { MaterialTheme(colors = Colors(primary = red, onPrimary = Color.White)) { Screen() } }
  }

  override fun onStart() {
    super.onStart()
    // Runs only between onStart and onStop. requestedAt is local, so each restart sends a snapshot
    // on the first pass.
    poll = scope.launch {
      var requestedAt = 0L
      while (isActive) {
        tick = SystemClock.elapsedRealtime()
        // With stale data and no running service, the local heart reading is cleared.
        if (!fresh() && !WatchWorkoutService.enabled) stopHeart()
        heart = WatchWorkoutService.bpm
        heartAt = WatchWorkoutService.measuredAt
        heartEnabled = WatchWorkoutService.enabled
        heartFailed = WatchWorkoutService.failed
        // First pass sends at once; after that, at most every third 5 s pass. If send returns
        // early because a request is pending, the 15 s slot is still used up.
        if (tick >= requestedAt) { send(null); requestedAt = tick + 15_000 }
        delay(5_000)
      }
    }
  }

  /**
   * A pending request's timeout keeps running in scope after this.
   */
  override fun onStop() { poll?.cancel(); super.onStop() }

  override fun onDestroy() { messages.removeListener(this); scope.cancel(); super.onDestroy() }

  private fun startHeart() {
    // The same conditions gate the connectHeart chip. A missing permission triggers request code
    // 91, and startHeart is retried from onRequestPermissionsResult.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || !fresh() || !state.optBoolean("running") || state.optBoolean("paused")) return
    if (checkSelfPermission(heartPermission) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(heartPermission), 91)
      return
    }
    val intent = Intent(this, WatchWorkoutService::class.java)
      .putExtra("sessionId", state.optString("sessionId"))
      .putExtra("phoneId", phoneId)
      .putExtra("language", state.optString("language", "ko"))
    try {
      // A start failure only sets heartFailed, which page 2 shows.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    } catch (_: Exception) {
      heartFailed = true
    }
  }

  /**
   * The local copies are cleared here, but the next poll pass overwrites them from the service's
   * fields.
   */
  private fun stopHeart() {
    stopService(Intent(this, WatchWorkoutService::class.java))
    heartEnabled = false
    heart = null
    heartAt = 0L
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != 91) return
    // An empty grantResults, as from a dismissed dialog, counts as a denial. A grant reruns every
    // check in startHeart.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startHeart() else heartFailed = true
  }

  /**
   * A null action means a snapshot request; any other value is a command. A command needs fresh
   * state and a non-null sessionId, otherwise it only sets status "unavailable".
   */
  private fun send(action: String?) {
    if (pending) return
    if (action != null && (!fresh() || state.isNull("sessionId"))) { status = "unavailable"; return }
    pending = true; status = null
    // Later checks compare requestId with this value, so the timeout, failure path or reply of a
    // replaced request changes nothing.
    val request = UUID.randomUUID().toString(); requestId = request
    timeout?.cancel()
    // If this request is still current after 10 s, trust is dropped, which makes fresh() false and
    // switches the screen to the reconnect view.
    timeout = scope.launch { delay(10_000); if (requestId == request) { requestId = null; pending = false; status = "unknown"; trusted = false; if (!WatchWorkoutService.enabled) stopHeart() } }
    scope.launch {
      try {
        // Exactly one nearby capable phone is required.
        val phones = Wearable.getCapabilityClient(this@WatchActivity)
          .getCapability("galtatix_phone", CapabilityClient.FILTER_REACHABLE)
          .await().nodes.filter(Node::isNearby)
        // Zero or several nearby phones throw, and the catch block marks the phone unavailable.
        if (phones.size != 1) throw IllegalStateException("No single nearby phone")
        phoneId = phones.single().id
        val envelope = JSONObject().put("requestId", request).put("kind", if (action == null) "snapshot" else "command")
        if (action == null) envelope.put("map", mapWanted)
        // Snapshots carry a recent heart rate reading when the workout service is not running.
        if (action == null && !WatchWorkoutService.enabled && heartEnabled && heart != null && SystemClock.elapsedRealtime() - heartAt < 30_000 && !state.optBoolean("paused") && !state.isNull("sessionId"))
          // measuredAt turns the reading's monotonic age into wall-clock time. Example: now is 1
          // 000 000 ms and the reading is 4 000 ms old, giving 996 000.
          envelope.put("heart", JSONObject().put("bpm", heart).put("measuredAt", System.currentTimeMillis() - (SystemClock.elapsedRealtime() - heartAt)).put("sessionId", state.getString("sessionId")))
        if (action != null) {
          // The command is nested as a JSON string, and commandId reuses the request id. getString
          // throws when sessionId is missing, which lands in the catch block.
          envelope.put("json", JSONObject().put("commandId", request).put("sessionId", state.getString("sessionId")).put("action", action).put("issuedAt", System.currentTimeMillis()).toString())
        }
        // The request id is checked again because the timeout may have fired during the capability
        // lookup.
        if (requestId == request) messages.sendMessage(phoneId!!, "/galtatix/request", envelope.toString().toByteArray(Charsets.UTF_8)).await()
      } catch (_: Exception) {
        // Same cleanup as the timeout, but with status "unavailable", and the timeout is
        // cancelled.
        if (requestId == request) { requestId = null; pending = false; status = "unavailable"; trusted = false; if (!WatchWorkoutService.enabled) stopHeart(); timeout?.cancel() }
      }
    }
  }

  override fun onMessageReceived(event: MessageEvent) {
    // Payloads over 60 000 bytes are ignored.
    if (event.sourceNodeId != phoneId || event.data.size > 60_000) return
    val eventRequestId = requestId
    val isReply = eventRequestId?.let { "/galtatix/reply/$it" } == event.path
    // A reply must match the current request's path; /galtatix/state pushes are accepted at any
    // time.
    if (!isReply && event.path != "/galtatix/state") return
    val envelope: JSONObject
    // Parsing happens before the hop to the UI thread; invalid JSON is dropped without notice.
    try { envelope = JSONObject(String(event.data, Charsets.UTF_8)) } catch (_: Exception) { return }
    runOnUiThread {
      // Checked again on the UI thread: the phone may have changed, or the request may have timed
      // out or been replaced while waiting.
      if (event.sourceNodeId != phoneId || isReply && requestId != eventRequestId) return@runOnUiThread
      if (isReply) { pending = false; requestId = null; timeout?.cancel() }
      // State may come wrapped under "state" or as the envelope itself.
      val newState = envelope.optJSONObject("state") ?: envelope
      // Equal updatedAt values still replace the state. An empty state reads updatedAt as 0, so
      // the first schema-1 state is always taken.
      if (newState.optInt("schema") == 1 && newState.optLong("updatedAt") >= state.optLong("updatedAt")) {
        val oldGuidance = state.optString("guidance")
        // This compares against the previous state, so it has to run before state is replaced. An
        // empty state (a reopened activity) has no session to compare, so a running service stays.
        if (state.length() > 0 && state.optString("sessionId") != newState.optString("sessionId") || !newState.optBoolean("running")) stopHeart()
        // A new session drops the old image; the next line takes an image only when it belongs to
        // the new session.
        if (state.optString("sessionId") != newState.optString("sessionId")) mapImage = null
        newState.optJSONObject("mapImage")?.takeIf { it.optString("sessionId") == newState.optString("sessionId") }?.let { mapImage = it }
        state = newState; tick = SystemClock.elapsedRealtime(); received = tick; trusted = true
        // Vibrates only on the transition into offRoute, so repeated offRoute states do not
        // vibrate again.
        if (oldGuidance != "offRoute" && state.optString("guidance") == "offRoute" && fresh())
          window.decorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
      }
      // The status is applied even when the state was rejected. "unknown" and "unavailable" stop
      // the service even when it is enabled.
      if (envelope.has("status")) {
        status = envelope.optString("status")
        if (status in setOf("unknown", "unavailable")) { trusted = false; stopHeart() }
      }
    }
  }

  @Composable
  private fun Action(key: String, secondary: Boolean = false, onClick: () -> Unit) {
    // Disabled while a request is pending, which stops a second command from being queued.
    Chip(onClick = onClick, enabled = !pending, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), colors = ChipDefaults.chipColors(backgroundColor = if (secondary) Color(0xFF24282E) else red, contentColor = Color.White), label = { Text(text(key), textAlign = TextAlign.Center) })
  }

  @Composable
  private fun Label(value: String, primary: Boolean = false) {
    val style = if (primary) MaterialTheme.typography.title1 else MaterialTheme.typography.body2
    Text(value, textAlign = TextAlign.Center, style = style)
  }

  @Composable
  private fun Screen() {
    val pager = rememberPagerState(pageCount = { 5 })
    // Leaving or entering the terrain page changes only what the next snapshot asks for.
    LaunchedEffect(pager.currentPage) { mapWanted = pager.currentPage == 1 }
    val terrainScope = rememberCoroutineScope()
    var confirmFinish by remember { mutableStateOf(false) }
    Scaffold(positionIndicator = {}, timeText = WatchActivityLambdas.timeText) {
      when {
        !fresh() -> ScalingLazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 22.dp)) {
          item { Label(text(if (state.length() == 0) "connect" else "disconnected")) }
          item { Label(text("openPhone")) }
          // Whole seconds since the last accepted state, never negative.
          if (received > 0) item { Label("${text("lastUpdate")} ${((tick - received) / 1000).coerceAtLeast(0)} s") }
          item { Action("reconnect") { send(null) } }
        }
        state.isNull("sessionId") -> ScalingLazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 22.dp)) {
          // "saved" appears when the last status was "ok", as after a finish command ends the
          // session.
          item { Label(text(if (status == "ok") "saved" else "startPhone")) }
          item { Action("refresh") { send(null) } }
        }
        confirmFinish -> ScalingLazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 22.dp)) {
          item { Label(text("confirmFinish")) }
          // The flag is cleared before sending, so the pager returns even if send returns early.
          item { Action("saveFinish") { confirmFinish = false; send("finish") } }
          item { Action("cancel", secondary = true) { confirmFinish = false } }
        }
        else -> HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
          val pageListState = rememberScalingLazyListState(initialCenterItemIndex = if (page == 2) 0 else 1)
          ScalingLazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 22.dp), state = pageListState) {
          when (page) {
            0 -> {
              item { Label(text(state.optString("guidance", "gps")), true) }
              if (state.optString("guidance") in setOf("left", "right")) item { Label(number("turnM", " m"), true) }
              item { Label("${text("remaining")} ${distance("remainingM")}") }
              // estimatedArrival is read as epoch milliseconds and shown in the device's short
              // time format.
              if (!state.isNull("estimatedArrival")) item { Label("${text("arrival")} ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(state.getLong("estimatedArrival")))}") }
              item { Action("terrain") { terrainScope.launch { scrollToSecondPage(pager) } } }
            }
            // Altitude title, then the map image or its route-plot fallback, then the elevation
            // profile.
            1 -> item { Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) { Label("${text("terrain")} · ${number("altitudeM", " m")}"); MapPreview(state); ElevationPlot(state) } }
            2 -> {
              item { Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
              Label(text(if (state.optBoolean("paused")) "paused" else "recording"))
              Label(distance("distanceM"), true)
              // Example: 3725 seconds gives "1:02:05".
              val elapsed = state.optInt("elapsedSeconds"); Label(String.format("%d:%02d:%02d", elapsed / 3600, elapsed / 60 % 60, elapsed % 60))
              // A reading older than 30 s is not shown; instead the label says waiting while the
              // service is enabled, or unavailable.
              if (heart != null && SystemClock.elapsedRealtime() - heartAt < 30_000) Label(String.format("%.0f bpm", heart)) else Label(text(if (heartEnabled) "heartWaiting" else "heartUnavailable"))
              Action(if (state.optBoolean("paused")) "resume" else "pause") { send(if (state.optBoolean("paused")) "resume" else "pause") }
            } }
            item { Label(text("heartUse")) }
            if (!heartEnabled && state.optBoolean("running") && !state.optBoolean("paused")) item { Action("connectHeart", true) { startHeart() } }
            if (heartFailed) item { Label(text("heartFailed")) }
            }
            3 -> {
              item { Label(text("weather")) }
              val weather = state.optJSONObject("weather")
              // Weather older or newer than 30 minutes against the watch clock is treated as
              // unavailable.
              if (weather != null && abs(System.currentTimeMillis() - weather.optLong("updatedAt")) < 30 * 60_000) {
                item { Label(weather.optString("description", "—")) }
                item { Label(if (weather.isNull("temperature") || !abs(weather.optDouble("temperature")).isFinite()) "—" else String.format("%.0f°", weather.optDouble("temperature")), true) }
                item { Label(weather.optString("windFrom", "—")) }
                item { Label(if (weather.isNull("windMps")) "—" else String.format("%.1f m/s", weather.optDouble("windMps"))) }
                // Integer division, so 119 seconds shows as 1 min.
                item { Label("${text("lastUpdate")} ${(System.currentTimeMillis() - weather.optLong("updatedAt")) / 60_000} min") }
              } else item { Label(text("weatherUnavailable")) }
            }
            4 -> {
              item { Label(text("manage")) }
              item { Action(if (state.optBoolean("paused")) "resume" else "pause") { send(if (state.optBoolean("paused")) "resume" else "pause") } }
              item { Action("finish", secondary = true) { confirmFinish = true } }
              status?.takeIf { it != "ok" }?.let { item { Label(text(it)) } }
            }
          }
          status?.takeIf { it != "ok" && page != 4 }?.let { item { Label(text(it)) } }
            // The terrain page gets no counter.
            if (page != 1) item { Label("${page + 1} / 5") }
          }
        }
      }
    }
  }

  @Composable
  private fun MapPreview(state: JSONObject) {
    val image = mapImage
    val encoded = image?.optString("jpeg")
    // Keyed on the encoded string, so decoding reruns only when the image text changes. Strings
    // over 40 000 characters are skipped.
    val bitmap = remember(encoded) {
      try {
        if (encoded == null || encoded.length > 40_000) null else {
          val data = Base64.decode(encoded, Base64.DEFAULT)
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
          // The bounds-only decode rejects undecodable data, where the size is not positive, and
          // images wider or taller than 1024 px before any full decode.
          if (bounds.outWidth !in 1..1024 || bounds.outHeight !in 1..1024) null else BitmapFactory.decodeByteArray(data, 0, data.size)
        }
      } catch (_: Exception) { null }
    }
    // Falls back to the vector route when there is no usable bitmap or the capture time is 30 s or
    // more from the watch clock.
    if (bitmap == null || image == null || abs(System.currentTimeMillis() - image.optLong("capturedAt")) >= 30_000) return RoutePlot(state)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
      Image(bitmap.asImageBitmap(), contentDescription = text("mapPreview"), modifier = Modifier.fillMaxWidth().height(55.dp))
      Text(image.optString("credit"), textAlign = TextAlign.Center, style = MaterialTheme.typography.caption2)
      Text(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(image.optLong("capturedAt"))), style = MaterialTheme.typography.caption2)
    }
  }

  @Composable
  private fun RoutePlot(state: JSONObject) {
    Canvas(Modifier.fillMaxWidth().height(55.dp).semantics(mergeDescendants = false) { contentDescription = text("routePlot") }) {
      // Points are 0..1 coordinates in a centred square with an 8 px margin. Example: a 200×55
      // canvas gives side 39 and origin (80.5, 8), so (0.5, 0.5) lands at (100, 27.5).
      val side = (minOf(size.width, size.height) - 16f).coerceAtLeast(0f)
      val origin = Offset((size.width - side) / 2, (size.height - side) / 2)
      val layers = state.optJSONArray("plot") ?: JSONArray()
      // Each layer becomes its own path, drawn in red.
      for (layer in 0 until layers.length()) {
        val points = layers.optJSONArray(layer) ?: continue
        val path = Path()
        var movePen = true
        for (index in 0 until points.length()) {
          val point = points.optJSONArray(index)
          // An invalid point lifts the pen, so the next valid point starts a new segment instead
          // of bridging the gap.
          if (point == null || point.length() != 2 || !abs(point.optDouble(0)).isFinite() || !abs(point.optDouble(1)).isFinite()) { movePen = true; continue }
          val x = origin.x + point.optDouble(0).toFloat().coerceIn(0f, 1f) * side
          val y = origin.y + point.optDouble(1).toFloat().coerceIn(0f, 1f) * side
          if (movePen) path.moveTo(x, y) else path.lineTo(x, y)
          movePen = false
        }
        drawPath(path, red, style = Stroke(3.dp.toPx()))
      }
      // The position dot is clamped into the same square as the route.
      state.optJSONArray("position")?.takeIf { it.length() == 2 && abs(it.optDouble(0)).isFinite() && abs(it.optDouble(1)).isFinite() }?.let {
        val center = Offset(origin.x + it.optDouble(0).toFloat().coerceIn(0f, 1f) * side, origin.y + it.optDouble(1).toFloat().coerceIn(0f, 1f) * side)
        drawCircle(Color.White, 4.dp.toPx(), center)
      }
    }
  }

  @Composable
  private fun ElevationPlot(state: JSONObject) {
    val values = state.optJSONArray("elevation")
    // Each entry is [distance, elevation, optional break flag]; entries with a missing or
    // non-finite pair are dropped.
    val points = (0 until (values?.length() ?: 0)).mapNotNull { values!!.optJSONArray(it) }.filter { it.length() >= 2 && abs(it.optDouble(0)).isFinite() && abs(it.optDouble(1)).isFinite() }
    // Without points, both labels read 0m.
    val minimum = points.minOfOrNull { it.getDouble(1) } ?: 0.0
    val maximum = points.maxOfOrNull { it.getDouble(1) } ?: 0.0
    Row(Modifier.fillMaxWidth().height(40.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      Column(Modifier.width(38.dp).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
        Text(String.format("%.0fm", maximum), style = MaterialTheme.typography.caption2)
        Text(String.format("%.0fm", minimum), style = MaterialTheme.typography.caption2)
      }
      Canvas(Modifier.weight(1f).fillMaxHeight().semantics(mergeDescendants = false) { contentDescription = text("elevationPlot") }) {
        // The last point's distance sets the full width, floored at 1 to avoid dividing by zero.
        val total = maxOf(1.0, points.lastOrNull()?.getDouble(0) ?: 1.0); val path = Path()
        points.forEachIndexed { index, point ->
          val x = (size.width * (point.getDouble(0) / total)).toFloat()
          // The elevation range is floored at 1 m. Example: min 100, max 300 and a point at 250
          // give y = 0.25 × height.
          val y = (size.height * (1 - (point.getDouble(1) - minimum) / maxOf(1.0, maximum - minimum))).toFloat()
          // A third element equal to 1 starts a new segment; when it is absent, optDouble gives
          // NaN, which never equals 1.
          if (index == 0 || point.optDouble(2) == 1.0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, red, style = Stroke(2.dp.toPx()))
        if (!state.isNull("progressM") && abs(state.optDouble("progressM")).isFinite()) {
          // The progress marker is clamped inside the plot even when progressM exceeds the route
          // length.
          val x = size.width * (state.optDouble("progressM") / total).coerceIn(0.0, 1.0).toFloat()
          drawLine(Color.White, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
        }
      }
    }
  }
}
