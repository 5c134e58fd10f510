/*
 * Matches the rows that are editable property rows, and no other rows.
 */
package app.fields.editing

import app.items3.DecoratedItem

internal object EditableFieldPredicate : (DecoratedItem<*>) -> Boolean {

    override fun invoke(item: DecoratedItem<*>) = item is PropertyItem
}
