// Stand-in for Compose UI's TextAlign (not served).
package androidx.compose.ui.text.style

/**
 * Only Center exists here.
 */
enum class TextAlign { Center }
