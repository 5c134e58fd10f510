/*
 * Holds the call filter settings and tests calls against them. dateBounds turns the chosen
 * DateRange into optional lower and upper bounds, which isWithinDateRange then checks. The virtual
 * phone choice is read by matchesVirtualPhone and getVirtualPhoneIdString. DEFAULT selects all
 * call types without accosts, any phone, no participants and all time.
 */
package app.callfilter

import app.filter2.DateRange
import com.belbero.model.call.Call
import com.belbero.model.user.User
import org.joda.time.DateTime

data class CallFilter(
    val callType: TypeFilter,
    val virtualPhoneOption: VirtualPhoneOption,
    val participants: List<User>,
    val dateRange: DateRange
) {

    /**
     * Get call date range,
     * @return a pair of lower and upper call date bounds. A null value means that bound is not specified.
     */
    val dateBounds: Pair<DateTime?, DateTime?>
        get() = when (val range = dateRange) {
            is DateRange.AllTimeRange ->
                null to null
            is DateRange.LastMonthRange, is DateRange.LastYearRange ->
                range.dateRange()
            else ->
                range.dateRange().first to null
        }

    fun isWithinDateRange(call: Call): Boolean {
        val (from, toDate) = dateBounds
        val date = call.createdAt
        // Both bounds are exclusive, so a call created exactly at from or toDate fails. A null
        // bound is skipped, so AllTimeRange passes every call.
        return (from == null || date.isAfter(from))
                && (toDate == null || date.isBefore(toDate))
    }

    fun matchesVirtualPhone(call: Call): Boolean {
        // The when over the sealed class is exhaustive, so a new subclass must also be handled
        // here and in getVirtualPhoneIdString.
        return when (virtualPhoneOption) {
            is VirtualPhoneOption.AnyPhoneOption -> true
            is VirtualPhoneOption.SpecificPhoneOption ->
                virtualPhoneOption.virtualPhone.id == call.virtualPhoneId

        }
    }

    fun getVirtualPhoneIdString(): String? = when (virtualPhoneOption) {
        is VirtualPhoneOption.AnyPhoneOption -> null
        is VirtualPhoneOption.SpecificPhoneOption -> virtualPhoneOption.virtualPhone.id.toString()
    }

    companion object {
        @JvmStatic
        val DEFAULT = CallFilter(
            TypeFilter.create(CallType.ALL, false),
            VirtualPhoneOption.Any,
            listOf(),
            DateRange.AllTimeRange()
        )
    }
}
