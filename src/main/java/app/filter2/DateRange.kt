/*
 * Defines selectable reporting periods as sealed subclasses, each carrying a string resource for
 * its title and resolving to concrete start and end timestamps through dateRange. The preset lists
 * are built fresh on every call, so equals treats presets of the same class as equal, letting a
 * stored selection match an entry in a new list. hashCode uses the title resource, which equal
 * objects always share. CustomRange is the only mutable case and needs both dates set before
 * dateRange is called.
 */
package app.filter2

import app.res.StringIds
import app.ui.endOfDay
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

sealed class DateRange(val titleRes: Int) {
  companion object {
    fun standardPeriods(): Array<DateRange> = arrayOf(
        ThisMonthRange(),
        LastMonthRange(),
        Last30DaysRange(),
        Last3MonthsRange(),
        Last6MonthsRange(),
        LastYearRange(),
        AllTimeRange()
    )
    
    fun compactPeriods(): Array<DateRange> = arrayOf(
        TodayRange(),
        ThisMonthRange(),
        Last3MonthsRange(),
        AllTimeRange()
    )
  }
  
  class ThisYearRange : DateRange(StringIds.PERIOD_THIS_YEAR)
  class ThisWeekRange : DateRange(StringIds.PERIOD_THIS_WEEK)
  class ThisMonthRange : DateRange(StringIds.PERIOD_THIS_MONTH)
  class TodayRange : DateRange(StringIds.PERIOD_TODAY)
  class LastMonthRange : DateRange(StringIds.PERIOD_LAST_MONTH)
  class LastYearRange : DateRange(StringIds.PERIOD_LAST_YEAR)
  class AllTimeRange : DateRange(StringIds.PERIOD_ALL_TIME)
  class Last30DaysRange : DateRange(StringIds.PERIOD_LAST_30_DAYS)
  class Last3MonthsRange : DateRange(StringIds.PERIOD_LAST_3_MONTHS)
  class Last6MonthsRange : DateRange(StringIds.PERIOD_LAST_6_MONTHS)
  class CustomRange : DateRange(StringIds.PERIOD_CUSTOM) {
    var start: DateTime? = null
    var end: DateTime? = null
  }
  
  override fun equals(other: Any?): Boolean {
    return if (other == null) false
    // Preset ranges are equal by type; custom ranges compare their dates
    else if (this::class == other::class && this !is CustomRange) true
    else if (this is CustomRange && other is CustomRange)
      this.start == other.start && this.end == other.end
    else false
  }
  
  override fun hashCode(): Int {
    return titleRes
  }
  
  /**
   * Resolves the period against the current clock on each call, so results move with time; the
   * start is midnight of the first day and the end is the end of the last day.
   */
  fun dateRange(): Pair<DateTime, DateTime> {
    return when (this) {
      is TodayRange -> {
        DateTime().withTimeAtStartOfDay() to DateTime().endOfDay()
      }
      is ThisWeekRange -> {
        // Monday of the current week, so on a Thursday this goes back three days.
        DateTime().withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay() to DateTime().endOfDay()
      }
      is ThisMonthRange -> {
        DateTime().withDayOfMonth(1).withTimeAtStartOfDay() to DateTime().endOfDay()
      }
      is LastMonthRange -> {
        // On 15 March the start is 1 February at midnight and the end, one day before 1 March, is
        // the last day of February.
        val startDate = DateTime().withDayOfMonth(1).minusMonths(1).withTimeAtStartOfDay()
        val endDate = DateTime().withDayOfMonth(1).minusDays(1).endOfDay()
        startDate to endDate
      }
      is Last3MonthsRange -> {
        DateTime().minusMonths(3).withTimeAtStartOfDay() to DateTime().endOfDay()
      }
      is Last6MonthsRange -> {
        DateTime().minusMonths(6).withTimeAtStartOfDay() to DateTime().endOfDay()
      }
      is Last30DaysRange -> {
        // Runs from the start of the day 30 days ago through today, so 31 calendar days are
        // covered.
        DateTime().minusDays(30).withTimeAtStartOfDay() to DateTime().endOfDay()
      }
      is ThisYearRange -> {
        DateTime().withDayOfYear(1).withTimeAtStartOfDay() to DateTime().endOfDay()
      }
      is LastYearRange -> {
        val startDate = DateTime().withDayOfYear(1).minusYears(1).withTimeAtStartOfDay()
        val endDate = DateTime().withDayOfYear(1).minusDays(1).endOfDay()
        startDate to endDate
      }
      is AllTimeRange -> {
        // "All time" starts at a fixed date
        val startDate = DateTime()
            .withDate(2014, 1, 1)
            .withTimeAtStartOfDay()
        
        val endDate = DateTime.now().endOfDay()
        startDate to endDate
      }
      is CustomRange -> {
        val startDate = start?.withTimeAtStartOfDay()
        val endDate = end?.endOfDay()
        // Either date missing leaves the range unresolvable, so this throws rather than guessing.
        if (startDate == null || endDate == null) {
          throw IllegalStateException("One or both dates are null")
        }
        startDate to endDate
      }
    }
  }
}
