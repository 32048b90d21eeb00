// Stand-in for Compose Foundation's HorizontalPager (not served): shows the current page; a horizontal swipe moves one page.
package androidx.compose.foundation.pager

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import androidx.activity.compose.ViewNode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlin.math.abs

class PagerState internal constructor(private val pageCount: () -> Int) {
  var currentPage by mutableIntStateOf(0)
    private set

  internal fun scrollTo(page: Int) { currentPage = page.coerceIn(0, pageCount() - 1) }

  /**
   * Jumps at once with no animation, unlike the real pager.
   */
  suspend fun animateScrollToPage(page: Int) = scrollTo(page)
}

/**
 * Always starts at page 0, with no initialPage argument, and uses remember where the real one
 * saves the page across recreation.
 */
@Composable
fun rememberPagerState(pageCount: () -> Int) = remember { PagerState(pageCount) }

@Composable
fun HorizontalPager(state: PagerState, modifier: Modifier = Modifier, pageContent: @Composable (page: Int) -> Unit) =
  ViewNode(::PagerView, modifier, { pager = state }) { key(state.currentPage) { pageContent(state.currentPage) } }

private class PagerView(context: Context) : LinearLayout(context) {
  lateinit var pager: PagerState
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  private var downX = 0f

  // A move past the touch slop takes the gesture from the page's views.
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) downX = event.x
    return event.actionMasked == MotionEvent.ACTION_MOVE && abs(event.x - downX) > slop
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) downX = event.x
    if (event.actionMasked == MotionEvent.ACTION_UP && abs(event.x - downX) > slop) pager.scrollTo(pager.currentPage + if (event.x < downX) 1 else -1)
    return true
  }
}
