/*
 * Wraps an ordered list of call attributes and derives from it a direction, an answered value, the
 * CallType shown to the user and a comma-joined name string. create builds the list from a
 * CallType plus the accosts flag. Because of this, create followed by callType gives back the same
 * CallType for each of the four values. Equality and hashing depend only on the attribute list,
 * including its order.
 */
package app.callfilter

import com.belbero.model.call.CallDirection

class TypeFilter(val attributes: List<CallAttribute>) {
    fun hasAccostsOnly(): Boolean {
        return attributes.contains(CallAttribute.ACCOSTS_ONLY)
    }

    val direction: CallDirection?
        get() {
            // INCOMING wins when both direction flags are present; with neither flag the result is
            // null.
            return if (attributes.contains(CallAttribute.INCOMING)) {
                CallDirection.INCOMING
            } else if (attributes.contains(CallAttribute.OUTGOING)) {
                CallDirection.OUTGOING
            } else null
        }

    val answered: Boolean?
        get() {
            return if (attributes.contains(CallAttribute.MISSED)) {
                true
            } else if (attributes.contains(CallAttribute.PERFORMED)) {
                false
            } else null
        }

    val callType: CallType
        get() {
            // The checks run in order: WORKED needs both PERFORMED and INCOMING, and MISSED needs
            // INCOMING too. A lone MISSED falls through to OUTGOING or ALL; for example, [MISSED]
            // gives ALL.
            return if (attributes.contains(CallAttribute.PERFORMED) &&
                attributes.contains(CallAttribute.INCOMING)
            ) {
                CallType.WORKED
            } else if (attributes.contains(CallAttribute.MISSED) && attributes.contains(
                    CallAttribute.INCOMING
                )
            ) {
                CallType.MISSED
            } else if (attributes.contains(CallAttribute.OUTGOING)) {
                CallType.OUTGOING
            } else CallType.ALL
        }

    fun getJoinedNames(): String? {
        // An empty list gives null rather than an empty string; for example, [MISSED, INCOMING]
        // yields "missed,incoming".
        return if (!attributes.isEmpty()) {
            attributes.joinToString(separator = ",", transform = FlagNameFormatter.instance)
        } else null
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (javaClass != o?.javaClass) return false
        val that = o as TypeFilter
        // List equality is order-sensitive, so [INCOMING, MISSED] and [MISSED, INCOMING] are not
        // equal.
        return attributes == that.attributes
    }

    override fun hashCode(): Int {
        return attributes.hashCode()
    }

    companion object {
        fun create(callType: CallType, withAccosts: Boolean): TypeFilter {
            val attributes: MutableList<CallAttribute> = ArrayList()
            when (callType) {
                CallType.ALL -> {
                }
                CallType.WORKED -> {
                    attributes.add(CallAttribute.PERFORMED)
                    attributes.add(CallAttribute.INCOMING)
                }
                CallType.MISSED -> {
                    attributes.add(CallAttribute.MISSED)
                    attributes.add(CallAttribute.INCOMING)
                }
                CallType.OUTGOING -> attributes.add(CallAttribute.OUTGOING)
            }
            // ACCOSTS_ONLY is always appended after the type flags, so equal arguments build equal
            // lists.
            if (withAccosts) {
                attributes.add(CallAttribute.ACCOSTS_ONLY)
            }
            return TypeFilter(attributes)
        }
    }
}
