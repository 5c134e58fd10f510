/*
 * Names a vertical placement: top, center or bottom.
 */
package app.ui2

enum class VerticalPosition { TOP, CENTER, BOTTOM }
