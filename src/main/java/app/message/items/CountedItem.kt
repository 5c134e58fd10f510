/*
 * Declares a contract for items that report an integer count.
 */
package app.message.items

interface CountedItem {
    fun count(): Int
}
