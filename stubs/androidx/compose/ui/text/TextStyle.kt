// Stand-in for Compose UI's TextStyle (not served): a font size in sp.
package androidx.compose.ui.text

class TextStyle(val fontSize: Float)
