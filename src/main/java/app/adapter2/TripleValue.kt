package app.adapter2

/**
 * Three values: FastAdapter's triple.
 */
typealias TripleValue<T, U, V> = com.mikepenz.fastadapter.utils.Triple<T, U, V>
