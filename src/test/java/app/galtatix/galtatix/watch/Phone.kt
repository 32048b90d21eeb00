/*
 * Test helpers for the watch app: a Phone node on the Wearable layer, and view queries that drive
 * an activity. Phone records every request that reaches it and replies with a copy of its current
 * state. texts and chip walk the view tree depth-first. tap and swipe send input to the window,
 * then idle the main looper so the result is on screen before the next assertion.
 */
package app.galtatix.galtatix.watch

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.wearable.Wearable
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the paired phone through the stand-in data layer: keeps each request it gets and answers it on
 * /galtatix/reply/<requestId> with the state it is given (updatedAt the time of the answer, unless the state has one),
 * or not at all while it has none.
 */
class Phone(val id: String = "phone", nearby: Boolean = true, private val onRequest: (JSONObject) -> Unit = {}) {
  // Joins under id; the tests disconnect by that id after each run.
  private val client = Wearable.connect(id, nearby, "galtatix_phone")
  val requests = mutableListOf<JSONObject>()
  var state: JSONObject? = null
  var status: String? = null

  init {
    client.addListener { event ->
      val request = JSONObject(String(event.data))
      // The request is recorded before onRequest and the reply, so requests already holds it when
      // either runs.
      requests += request
      onRequest(request)
      // The reply path comes from the request's requestId: r1 gives /galtatix/reply/r1.
      state?.let { answer("/galtatix/reply/" + request.getString("requestId"), it) }
    }
  }

  fun answer(path: String, state: JSONObject) {
    // The state is copied through its text form, so stamping updatedAt leaves the caller's object
    // unchanged.
    val sent = JSONObject(state.toString())
    if (!sent.has("updatedAt")) sent.put("updatedAt", System.currentTimeMillis())
    // putOpt leaves status out while it is null.
    client.sendMessage(Wearable.LOCAL_NODE, path, JSONObject().put("state", sent).putOpt("status", status).toString().toByteArray())
  }

  /** The commands received, as their JSON. */
  fun commands() = requests.filter { it.getString("kind") == "command" }.map { JSONObject(it.getString("json")) }
}

fun texts(view: View): List<String> = when (view) {
  is TextView -> listOf(view.text.toString())
  is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
  else -> emptyList()
}

fun Activity.texts() = texts(window.decorView)

/** The chip that holds the label. */
fun Activity.chip(label: String): View {
  // Depth-first search for the first TextView whose text equals the label.
  fun find(view: View): View? = if (view is TextView && view.text == label) view else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
  var chip = find(window.decorView) ?: error("No $label in ${texts()}")
  // The label's own view may not be clickable, so the search climbs to the nearest clickable
  // ancestor.
  while (!chip.isClickable) chip = chip.parent as View
  return chip
}

fun Activity.tap(label: String) {
  chip(label).performClick()
  // Idles so the click's posted work lands before the caller checks the screen.
  ShadowLooper.idleMainLooper()
}

/** A horizontal swipe across the middle of the screen: towards the left for the next page. */
fun Activity.swipe(next: Boolean = true) {
  val root = window.decorView
  val (x, y) = root.width / 2f to root.height / 2f
  // On a 300 px wide window, the swipe to the next page runs from x 150 to x 50.
  val dx = if (next) -root.width / 3f else root.width / 3f
  val time = SystemClock.uptimeMillis()
  // All three events share one timestamp, and the move event sits halfway.
  listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to x + dx / 2, MotionEvent.ACTION_UP to x + dx).forEach { (action, at) ->
    MotionEvent.obtain(time, time, action, at, y, 0).also { root.dispatchTouchEvent(it) }.recycle()
  }
  ShadowLooper.idleMainLooper()
}
