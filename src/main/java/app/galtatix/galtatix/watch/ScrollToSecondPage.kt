/*
 * Animates the given pager to index 1, its second page, suspending until the animation finishes.
 */
package app.galtatix.galtatix.watch

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToSecondPage(pager: PagerState) {
    pager.animateScrollToPage(1)
}
