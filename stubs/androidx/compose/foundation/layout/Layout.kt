// Stand-in for Compose Foundation's layout (not served): Column and Row are LinearLayouts, the size and padding modifiers
// their LinearLayout params.
package androidx.compose.foundation.layout

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.activity.compose.ViewNode
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.px

object Arrangement {
  class Spacing internal constructor(internal val gravity: Int, internal val space: Dp = 0.dp)

  val Top = Spacing(Gravity.TOP)
  val Start = Spacing(Gravity.START)
  // The plain layout does not push items apart: they stack from the top.
  val SpaceBetween = Spacing(Gravity.TOP)
  fun spacedBy(space: Dp) = Spacing(Gravity.NO_GRAVITY, space)
}

interface RowScope {
  /**
   * There is no fill parameter, which the real weight takes.
   */
  fun Modifier.weight(weight: Float) = then { _, params -> params.width = 0; params.weight = weight }

  companion object : RowScope
}

@Composable
fun Column(modifier: Modifier = Modifier, verticalArrangement: Arrangement.Spacing = Arrangement.Top, horizontalAlignment: Alignment = Alignment.Start, content: @Composable () -> Unit) =
  Linear(LinearLayout.VERTICAL, modifier, verticalArrangement, horizontalAlignment, content)

@Composable
fun Row(modifier: Modifier = Modifier, horizontalArrangement: Arrangement.Spacing = Arrangement.Start, verticalAlignment: Alignment = Alignment.Top, content: @Composable RowScope.() -> Unit) =
  Linear(LinearLayout.HORIZONTAL, modifier, horizontalArrangement, verticalAlignment) { RowScope.content() }

@Composable
private fun Linear(orientation: Int, modifier: Modifier, arrangement: Arrangement.Spacing, alignment: Alignment, content: @Composable () -> Unit) =
  ViewNode(::LinearLayout, modifier, {
    this.orientation = orientation
    gravity = arrangement.gravity or alignment.gravity
    // The space between items is a blank divider of that size.
    dividerDrawable = GradientDrawable().apply { setSize(arrangement.space.px(this@ViewNode), arrangement.space.px(this@ViewNode)) }
    showDividers = if (arrangement.space.value > 0) LinearLayout.SHOW_DIVIDER_MIDDLE else LinearLayout.SHOW_DIVIDER_NONE
  }, content)

fun Modifier.fillMaxSize() = then { _, params -> params.width = MATCH_PARENT; params.height = MATCH_PARENT }
fun Modifier.fillMaxWidth() = then { _, params -> params.width = MATCH_PARENT }
fun Modifier.fillMaxHeight() = then { _, params -> params.height = MATCH_PARENT }
fun Modifier.width(width: Dp) = then { view, params -> params.width = width.px(view) }
fun Modifier.height(height: Dp) = then { view, params -> params.height = height.px(view) }
/**
 * Takes only a minimum; the real heightIn also takes a max.
 */
fun Modifier.heightIn(min: Dp) = then { view, _ -> view.minimumHeight = min.px(view) }
/**
 * Each call replaces the view's padding, so chained paddings don't add up as they do in Compose,
 * and the padding ignores its place in the modifier chain.
 */
fun Modifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp) =
  then { view, _ -> view.setPadding(horizontal.px(view), vertical.px(view), horizontal.px(view), vertical.px(view)) }
