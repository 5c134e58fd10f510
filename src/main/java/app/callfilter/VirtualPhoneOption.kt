/*
 * Sealed choice between any virtual phone and one specific phone. Equality treats every
 * AnyPhoneOption as equal and compares specific options by phone id only, so two VirtualPhone
 * objects with the same id match.
 */
package app.callfilter

import app.di7.StringIds
import co.quateto.core.model.VirtualPhone

sealed class VirtualPhoneOption {
    override fun equals(other: Any?): Boolean =
        this is AnyPhoneOption && other is AnyPhoneOption
        ||
        this is SpecificPhoneOption && other is SpecificPhoneOption
        && virtualPhone.id == other.virtualPhone.id

    class AnyPhoneOption : VirtualPhoneOption() {
        val titleRes = StringIds.virtualPhoneAny
    }
    class SpecificPhoneOption(val virtualPhone: VirtualPhone) : VirtualPhoneOption()

    companion object {
        @JvmStatic
        val Any = AnyPhoneOption()
    }
}
