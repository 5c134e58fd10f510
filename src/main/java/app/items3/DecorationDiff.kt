/*
 * Swaps a holder's decorations and reports whether the new value differs from the old one.
 */
package app.items3

object DecorationDiff {
    @JvmStatic
    fun replaceDecorations(holder: DecorationHolder, newDecorations: Decorations): Boolean {
        val oldDecorations = holder.decorations
        holder.decorations = newDecorations
        return oldDecorations != newDecorations
    }
}
