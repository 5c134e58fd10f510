/*
 * Holds a single integer count, exposed as a plain Java field.
 */
package app.chat3

class ItemCounter(@JvmField val count: Int)
