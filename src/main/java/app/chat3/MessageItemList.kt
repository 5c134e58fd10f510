/*
 * Item list carrying a fixed flags value that records through add whether any CountedItem has been
 * added.
 */
package app.chat3

import app.items3.DecoratedItem
import app.message.items.CountedItem

internal class MessageItemList(val flags: Int) : ArrayList<DecoratedItem<*>>() {

    /**
     * Only the overridden add(element) sets this, and remove never clears it, so it stays true
     * after the counted item is removed.
     */
    var hasMessageItem = false
        private set

    override val size: Int
        get() = super.size

    override fun add(element: DecoratedItem<*>): Boolean {
        if (element is CountedItem) {
            hasMessageItem = true
        }
        return super.add(element)
    }

    override fun contains(element: DecoratedItem<*>): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: DecoratedItem<*>): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: DecoratedItem<*>): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: DecoratedItem<*>): Boolean {
        return super.remove(element)
    }

    companion object {

        /**
         * A companion extension, so callers need it in scope; it returns the property as is.
         */
        internal fun MessageItemList.hasMessageItem(): Boolean = hasMessageItem
    }
}
