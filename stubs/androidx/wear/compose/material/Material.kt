// Stand-in for Wear Compose Material (not served): Text, Chip, Scaffold and TimeText as plain Android views, and the
// theme's colours and type sizes.
package androidx.wear.compose.material

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.compose.ViewNode
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

/**
 * Has only primary and onPrimary, both required, where the real Colors has more colours, each with
 * a default.
 */
class Colors(val primary: Color, val onPrimary: Color)

class Typography internal constructor() {
  val title1 = TextStyle(24f)
  val body2 = TextStyle(14f)
  val caption2 = TextStyle(12f)
}

class ChipColors internal constructor(internal val background: Color, internal val content: Color)

/**
 * Outside MaterialTheme this fails, where the real theme falls back to default colours.
 */
private val LocalColors = staticCompositionLocalOf<Colors> { error("No MaterialTheme") }
private val LocalContentColor = compositionLocalOf { Color.White }

object MaterialTheme {
  /**
   * The typography is fixed, and the theme can't change it.
   */
  val typography = Typography()
  val colors: Colors @Composable get() = LocalColors.current
}

@Composable
fun MaterialTheme(colors: Colors, content: @Composable () -> Unit) = CompositionLocalProvider(LocalColors provides colors, content = content)

object ChipDefaults {
  @Composable
  fun chipColors(backgroundColor: Color = MaterialTheme.colors.primary, contentColor: Color = MaterialTheme.colors.onPrimary) = ChipColors(backgroundColor, contentColor)
}

@Composable
fun Text(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null, style: TextStyle = MaterialTheme.typography.body2) {
  val color = LocalContentColor.current
  ViewNode(::TextView, modifier, {
    this.text = text
    setTextColor(color.argb)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize)
    textAlignment = if (textAlign == TextAlign.Center) View.TEXT_ALIGNMENT_CENTER else View.TEXT_ALIGNMENT_VIEW_START
  })
}

/** A disabled chip is dimmed and ignores clicks. */
@Composable
fun Chip(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, colors: ChipColors = ChipDefaults.chipColors(), label: @Composable () -> Unit) =
  ViewNode(::LinearLayout, modifier, {
    gravity = Gravity.CENTER
    setBackgroundColor(colors.background.argb)
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.38f
    setOnClickListener { if (isEnabled) onClick() }
  }) { CompositionLocalProvider(LocalContentColor provides colors.content, content = label) }

/** The time above the content, which takes the rest of the screen. */
@Composable
fun Scaffold(positionIndicator: (@Composable () -> Unit)? = null, timeText: (@Composable () -> Unit)? = null, content: @Composable () -> Unit) =
  ViewNode(::LinearLayout, Modifier.fillMaxSize(), { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }) {
    timeText?.invoke()
    // Content and position indicator share one vertical layout below the time, where the real
    // Scaffold draws the time and indicator over the content.
    ViewNode(::LinearLayout, Modifier.then { _, params -> params.width = MATCH_PARENT; params.height = 0; params.weight = 1f }, {}) {
      content()
      positionIndicator?.invoke()
    }
  }

/** The current time, again at each minute. */
@Composable
fun TimeText() {
  var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
  LaunchedEffect(Unit) { while (true) { delay(60_000 - now % 60_000); now = System.currentTimeMillis() } }
  Text(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(now)))
}
