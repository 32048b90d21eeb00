/*
 * Prints each screen the watch app shows for a state read from the file named by the state system
 * property. A Phone answers with that state and prints any command it receives. The loop swipes to
 * the next page until a swipe leaves the texts unchanged, so each distinct screen prints once.
 */
package app.galtatix.galtatix.watch

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Starts the watch app in Robolectric, its host, as the README says: mvn -q test -Dtest=WatchRun -Dstate=FILE. */
@RunWith(RobolectricTestRunner::class)
class WatchRun {
  @Test fun run() {
    Phone { if (it.getString("kind") == "command") println("phone got command: ${it.getString("json")}") }.state = JSONObject(File(System.getProperty("state")).readText())
    val activity = Robolectric.buildActivity(WatchActivity::class.java).setup().get()
    ShadowLooper.idleMainLooper()
    var shown = listOf<String>()
    while (activity.texts() != shown) {
      shown = activity.texts()
      println("--- the watch shows:")
      shown.filter(String::isNotEmpty).forEach(::println)
      activity.swipe()
    }
  }
}
