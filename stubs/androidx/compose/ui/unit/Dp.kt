// Stand-in for Compose UI's Dp (not served).
package androidx.compose.ui.unit

import android.view.View
import kotlin.math.roundToInt

data class Dp(val value: Float)

val Int.dp get() = Dp(toFloat())

internal fun Dp.px(view: View) = (value * view.resources.displayMetrics.density).roundToInt()
