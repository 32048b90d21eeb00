// Stand-in for Compose UI's semantics (not served): the content description becomes the view's.
package androidx.compose.ui.semantics

import android.view.View
import androidx.compose.ui.Modifier

class SemanticsPropertyReceiver internal constructor(internal val view: View)

var SemanticsPropertyReceiver.contentDescription: String
  get() = view.contentDescription?.toString().orEmpty()
  set(value) { view.contentDescription = value }

/**
 * Ignores mergeDescendants, which really merges children's semantics.
 */
fun Modifier.semantics(mergeDescendants: Boolean = false, properties: SemanticsPropertyReceiver.() -> Unit) = then { view, _ -> SemanticsPropertyReceiver(view).properties() }
