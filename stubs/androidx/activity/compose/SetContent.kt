// Stand-in for activity-compose (not served): setContent composes on the real Compose runtime, with a Recomposer on the
// main looper, into plain Android views on the activity's window.
package androidx.activity.compose

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private val LocalContext = staticCompositionLocalOf<Context> { error("No activity") }

/**
 * There is no parent CompositionContext parameter, which the real setContent accepts as an
 * optional first argument.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
  // Each call builds a new black root view and its own Recomposer. The real setContent reuses a
  // ComposeView already set on the activity and sets no background.
  val root = LinearLayout(this).apply { setBackgroundColor(Color.BLACK) }
  setContentView(root)
  val main = Handler(Looper.getMainLooper())
  lateinit var clock: BroadcastFrameClock
  clock = BroadcastFrameClock { main.post { clock.sendFrame(System.nanoTime()) } }
  val scope = CoroutineScope(Dispatchers.Main + clock)
  val recomposer = Recomposer(scope.coroutineContext)
  scope.launch { recomposer.runRecomposeAndApplyChanges() }
  // State written outside composition reaches the Recomposer once the global snapshot sends its apply notifications.
  val writes = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
  val composition = Composition(ViewApplier(root), recomposer)
  composition.setContent { CompositionLocalProvider(LocalContext provides this) { content() } }
  lifecycle.addObserver(LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_DESTROY) { composition.dispose(); writes.dispose(); recomposer.cancel(); scope.cancel() }
  })
}

/** One plain view in the composition: made once, its modifier and update applied on every recomposition. */
@Composable
internal fun <V : View> ViewNode(factory: (Context) -> V, modifier: Modifier, update: V.() -> Unit, content: @Composable () -> Unit = {}) {
  val context = LocalContext.current
  ComposeNode<V, ViewApplier>({ factory(context) }, { reconcile { modifier.applyTo(this); update() } }, content)
}

/** A ScrollView's children go to the single LinearLayout it holds. */
private class ViewApplier(root: ViewGroup) : AbstractApplier<View>(root) {
  private val View.children get() = (if (this is ScrollView) getChildAt(0) else this) as ViewGroup

  override fun insertTopDown(index: Int, instance: View) = Unit
  override fun insertBottomUp(index: Int, instance: View) = current.children.addView(instance, index)
  override fun remove(index: Int, count: Int) = current.children.removeViews(index, count)
  override fun onClear() = root.children.removeAllViews()

  override fun move(from: Int, to: Int, count: Int) {
    val group = current.children
    val moved = (0 until count).map { group.getChildAt(from + it) }
    group.removeViews(from, count)
    moved.forEachIndexed { i, view -> group.addView(view, (if (to > from) to - count else to) + i) }
  }
}
