// Stand-in for Compose UI's Color, Path and ImageBitmap (not served): an ARGB colour and wrappers of Android's Path and Bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap

/**
 * Here value is the plain ARGB, not Compose's packed ULong.
 */
data class Color(val value: Long) {
  internal val argb get() = value.toInt()

  companion object {
    val White = Color(0xFFFFFFFF)
  }
}

class Path {
  internal val path = android.graphics.Path()

  fun moveTo(x: Float, y: Float) = path.moveTo(x, y)
  fun lineTo(x: Float, y: Float) = path.lineTo(x, y)
}

class ImageBitmap internal constructor(internal val bitmap: Bitmap)

fun Bitmap.asImageBitmap() = ImageBitmap(this)
