// Stand-in for Compose UI's Modifier and Alignment (not served): each modifier step sets a plain view's LinearLayout
// params, padding or description; an alignment is a gravity.
package androidx.compose.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

open class Modifier internal constructor(private val steps: List<(View, LinearLayout.LayoutParams) -> Unit>) {
  internal fun then(step: (View, LinearLayout.LayoutParams) -> Unit) = Modifier(steps + step)

  internal fun applyTo(view: View) {
    view.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { params -> steps.forEach { it(view, params) } }
  }

  companion object : Modifier(emptyList())
}

/**
 * Serves both axes, unlike the real split into Alignment.Horizontal and Alignment.Vertical.
 */
class Alignment private constructor(internal val gravity: Int) {
  companion object {
    val Top = Alignment(Gravity.TOP)
    val Start = Alignment(Gravity.START)
    val CenterHorizontally = Alignment(Gravity.CENTER_HORIZONTAL)
  }
}
