// Stand-in for Wear Compose's ScalingLazyColumn (not served): a plain vertical list of its items in a ScrollView.
package androidx.wear.compose.foundation.lazy

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.compose.ViewNode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Keeps the item the real list centres first; the plain list starts at its top. */
class ScalingLazyListState internal constructor(val initialCenterItemIndex: Int)

@Composable
fun rememberScalingLazyListState(initialCenterItemIndex: Int = 1) = remember { ScalingLazyListState(initialCenterItemIndex) }

class ScalingLazyListScope internal constructor() {
  internal val items = mutableListOf<@Composable () -> Unit>()

  fun item(content: @Composable () -> Unit) { items += content }
}

@Composable
fun ScalingLazyColumn(modifier: Modifier = Modifier, state: ScalingLazyListState = rememberScalingLazyListState(), content: ScalingLazyListScope.() -> Unit) {
  val items = ScalingLazyListScope().apply(content).items
  // Every item is composed at once and none is scaled, unlike the real lazy, scaling list.
  ViewNode({ ScrollView(it).apply { addView(LinearLayout(it).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }, MATCH_PARENT, WRAP_CONTENT) } }, modifier, {}) {
    items.forEach { it() }
  }
}
