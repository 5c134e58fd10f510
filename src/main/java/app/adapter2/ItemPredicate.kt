package app.adapter2

/**
 * Single-method test on an item at a position, usable as a lambda: FastAdapter's adapter predicate.
 */
typealias ItemPredicate<Item> = com.mikepenz.fastadapter.utils.AdapterPredicate<Item>
