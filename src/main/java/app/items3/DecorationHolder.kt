/*
 * Exposes an item's decorations for reading, replacing and membership checks.
 */
package app.items3

interface DecorationHolder {
    fun containsDecoration(decoration: Decorations): Boolean

    var decorations: Decorations
}
