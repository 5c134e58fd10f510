package app.slots

/**
 * One position of a mask: either a fixed character that is always shown, or a place for one digit.
 */
class Slot(val fixed: Char?) {
    val isFixed: Boolean get() = fixed != null
}

/**
 * The slot sets of phone masks.
 */
object PhoneRules {

    /** A fixed character. */
    fun rule(char: Char): Slot = Slot(char)

    /** A place for one digit. */
    fun digit(): Slot = Slot(null)

    /** "+7 (___) ___-__-__" */
    val RUS_PHONE_NUMBER: Array<Slot> = arrayOf(
        rule('+'), rule('7'), rule(' '), rule('('),
        digit(), digit(), digit(),
        rule(')'), rule(' '),
        digit(), digit(), digit(),
        rule('-'),
        digit(), digit(),
        rule('-'),
        digit(), digit()
    )
}
