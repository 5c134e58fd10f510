package app.mapping

/**
 * Maps an int key to an int value (e.g. a count to a colour); subclasses decide how values are
 * looked up and whether incoming data is kept.
 */
abstract class ValueMapper {

    abstract fun lookup(key: Int): Int

    abstract fun populate(data: MutableMap<Int, Int>)
}
