// Stand-in for Compose Foundation's Canvas and Image (not served): a plain View that runs the DrawScope block in onDraw,
// and an ImageView.
package androidx.compose.foundation

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import androidx.activity.compose.ViewNode
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope

@Composable
fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) = ViewNode(::DrawView, modifier, { draw = onDraw; invalidate() })

/**
 * Takes no alignment, contentScale, alpha or colorFilter, which the real Image accepts.
 */
@Composable
fun Image(bitmap: ImageBitmap, contentDescription: String?, modifier: Modifier = Modifier) =
  ViewNode(::ImageView, modifier, { setImageBitmap(bitmap.bitmap); this.contentDescription = contentDescription })

private class DrawView(context: Context) : View(context) {
  var draw: DrawScope.() -> Unit = {}

  override fun onDraw(canvas: Canvas) = DrawScope(canvas, Size(width.toFloat(), height.toFloat()), resources.displayMetrics.density).draw()
}
