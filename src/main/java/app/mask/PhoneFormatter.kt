package app.mask

import app.slots.Slot

/**
 * Lays typed digits into the slots of a mask. Fixed slots are written as they are (a typed
 * character equal to a fixed one is taken by it); the text ends after the last filled digit slot.
 */
class PhoneFormatter private constructor(private val slots: List<Slot>) {

    private val text = StringBuilder()

    /** Fills the mask from [input], replacing what it held. */
    fun input(input: String) {
        text.clear()
        var pending = StringBuilder()
        var index = 0
        for (slot in slots) {
            if (slot.isFixed) {
                pending.append(slot.fixed)
                if (index < input.length && input[index] == slot.fixed) index++
                continue
            }
            while (index < input.length && !input[index].isDigit()) index++
            if (index >= input.length) break
            text.append(pending).append(input[index++])
            pending = StringBuilder()
        }
    }

    /** Empties the mask. */
    fun clear() {
        text.clear()
    }

    override fun toString(): String = text.toString()

    companion object {
        fun of(vararg slots: Slot): PhoneFormatter = PhoneFormatter(slots.toList())
    }
}
