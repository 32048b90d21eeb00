/*
 * Two reusable composable lambdas for a Wear time slot: one shows the standard TimeText, the other
 * renders nothing.
 */
package app.galtatix.galtatix.watch

import androidx.compose.runtime.Composable
import androidx.wear.compose.material.TimeText

internal object WatchActivityLambdas {
    // Time slot left empty
    val noTimeText: @Composable () -> Unit = {
    }
    val timeText: @Composable () -> Unit = {
        TimeText()
    }
}
