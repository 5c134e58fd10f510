package app.adapter2

data class TripleValue<T, U, V>(val first: T, val second: U, val third: V) {
    /**
     * Prints as Triple(...), matching kotlin.Triple, though the class name differs.
     */
    override fun toString(): String = "Triple(first=$first, second=$second, third=$third)"
}
