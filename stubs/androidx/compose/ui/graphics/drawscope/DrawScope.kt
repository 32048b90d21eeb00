// Stand-in for Compose UI's DrawScope and Stroke (not served): draws on the android.graphics.Canvas of a plain view.
package androidx.compose.ui.graphics.drawscope

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp

/**
 * Takes only a width; the real Stroke also takes cap, join, miter and pathEffect.
 */
class Stroke(val width: Float)

class DrawScope internal constructor(private val canvas: Canvas, val size: Size, private val density: Float) {
  fun Dp.toPx() = value * density

  fun drawPath(path: Path, color: Color, style: Stroke) = canvas.drawPath(path.path, paint(color, style.width))
  fun drawCircle(color: Color, radius: Float, center: Offset) = canvas.drawCircle(center.x, center.y, radius, paint(color, null))
  fun drawLine(color: Color, start: Offset, end: Offset, strokeWidth: Float) = canvas.drawLine(start.x, start.y, end.x, end.y, paint(color, strokeWidth))

  private fun paint(color: Color, stroke: Float?) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color.argb
    if (stroke != null) { style = Paint.Style.STROKE; strokeWidth = stroke }
  }
}
