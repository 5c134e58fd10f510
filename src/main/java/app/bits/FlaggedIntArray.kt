/*
 * Stores up to ten ints plus a bitmask of which slots were written, so an unwritten slot can be
 * told apart from a stored zero. setValue updates the bit and the value together, and the slot
 * getters return a fixed fallback while the bit is clear.
 */
package app.bits

// Bit i of presentMask marks values[i] as set.
class FlaggedIntArray() {
    val size: Int
        get() {
            return Integer.bitCount(presentMask)
        }

    private var presentMask: Int = 0

    private val values: IntArray = IntArray(10)

    val slot1: Int
        get() {
            if ((presentMask and 2) == 0) {
                return -1
            }
            return values.get(1)
        }

    val slot7: Int
        get() {
            return if ((presentMask and 0b10000000)!=0)values[7] else  65535
        }

    val slot4: Int
        get() {
            return if ((presentMask and 0b00010000)!=0)values[4] else  Int.MAX_VALUE
        }


    fun getValue(only: Int): Int {
        return values[only]
    }

    fun isSet(only: Int): Boolean {
        return ((1 shl only) and presentMask) != 0
    }

    fun setValue(only: Int, neighborType: Int): FlaggedIntArray {
        // Indices outside 0..9 are dropped silently, and returning this allows chained calls.
        if (only>=0 && only< values.size) {
            presentMask = presentMask or (1 shl only)
            values[only] = neighborType
        }
        return this
    }

    fun mergeFrom(other: FlaggedIntArray) {
        for (j in 0 until 10) {
            // Only set slots are copied, so slots that other lacks keep their values here.
            if (other.isSet(j)) {
                setValue(j, other.getValue(j))
            }
        }
    }

    fun getSlot5OrDefault(default:Int):Int{
        return if ((presentMask and 0b00100000)!=0)values[5] else default
    }

    companion object

}
