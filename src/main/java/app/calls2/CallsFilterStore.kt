package app.calls2

import android.content.SharedPreferences
import androidx.core.content.edit
import app.callfilter.CallAttribute
import app.callfilter.CallFilter
import app.callfilter.TypeFilter
import app.callfilter.VirtualPhoneOption
import app.callfilter.VirtualPhoneOption.SpecificPhoneOption
import app.filter2.DateRange
import co.quateto.core.model.VirtualPhone
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belbero.model.user.User
import org.joda.time.DateTime
import java.lang.reflect.Type

/**
 * Saves one CallFilter as JSON under a single preferences key.
 */
class CallsFilterStore(
    private val preferences: SharedPreferences,
    private val gson: Gson
) {
    // needed for parse filter
    private class PersistableFilter(
        val callType: List<CallAttribute>,
        val phone: VirtualPhone?,
        val participants: List<User>,
        val dateRange: PersistableDateRange,
    ) {
        /**
         * Only "CustomRange" uses start and end when loading. For the preset ranges they hold the range
         * as it was when saved.
         */
        class PersistableDateRange(
            val type: String,
            val start: DateTime,
            val end: DateTime,
        )
    }

    /**
     * Returns null when nothing has been saved yet.
     */
    fun loadFilter(): CallFilter? {
        val callsFilterJson = preferences.getString("KEY_CALLS_FILTER", null)
        if (callsFilterJson != null) {
            val persistableFilter: PersistableFilter =
                gson.fromJson(callsFilterJson, callsFilterType)
            return persistableFilter.toDomainFilter()
        }
        return null
    }

    /**
     * Overwrites any earlier saved filter.
     */
    fun saveFilter(filter: CallFilter) {
        preferences.edit {
            putString("KEY_CALLS_FILTER", gson.toJson(filter.toPersistable(), callsFilterType))
        }
    }

    // The date range type is stored as the simple class name of the range
    private fun PersistableFilter.toDomainFilter(): CallFilter {
        // A type name not listed here becomes AllTimeRange. Renaming a DateRange subclass therefore
        // resets saved filters to AllTimeRange.
        return CallFilter(
            callType = TypeFilter(attributes = callType),
            virtualPhoneOption = if (phone != null) SpecificPhoneOption(phone) else VirtualPhoneOption.Any,
            participants = participants,
            dateRange = when (dateRange.type) {
                "LastYearRange" -> DateRange.LastYearRange()
                "Last30DaysRange" -> DateRange.Last30DaysRange()
                "LastMonthRange" -> DateRange.LastMonthRange()
                "TodayRange" -> DateRange.TodayRange()
                "AllTimeRange" -> DateRange.AllTimeRange()
                "ThisWeekRange" -> DateRange.ThisWeekRange()
                "ThisYearRange" -> DateRange.ThisYearRange()
                "Last6MonthsRange" -> DateRange.Last6MonthsRange()
                "ThisMonthRange" -> DateRange.ThisMonthRange()
                "Last3MonthsRange" -> DateRange.Last3MonthsRange()
                "CustomRange" -> DateRange.CustomRange().apply {
                    // Custom is built empty, then gets the stored bounds.
                    start = dateRange.start
                    end = dateRange.end
                }
                else -> DateRange.AllTimeRange()
            }
        )
    }

    /**
     * A null phone means any option other than SpecificPhoneOption, which loads back as
     * VirtualPhoneOption.Any.
     */
    private fun CallFilter.toPersistable(): PersistableFilter {
        return PersistableFilter(
            callType = callType.attributes,
            phone = (virtualPhoneOption as? SpecificPhoneOption)?.virtualPhone,
            participants = participants,
            dateRange = PersistableFilter.PersistableDateRange(
                type = dateRange::class.java.simpleName,
                start = dateRange.dateRange().first,
                end = dateRange.dateRange().second
            )
        )
    }

    companion object {
        /**
         * Gson needs the full Type from the TypeToken to deserialize into the private
         * PersistableFilter.
         */
        private val callsFilterType: Type = object : TypeToken<PersistableFilter>() {}.type
    }
}
