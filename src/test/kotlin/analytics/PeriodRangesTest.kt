/*
 * Checks the date bounds that DateRange subclasses compute with Joda's clock held at a fixed
 * afternoon moment, and checks that compactPeriods lists ranges at the positions the analytics
 * tests use. on pins the clock before asking for a range, and the @After method gives the system
 * clock back.
 */
package analytics

import app.filter2.DateRange
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The periods the analytics filters offer, as date bounds on a fixed day (Sunday 15 March 2026).
 */
class PeriodRangesTest {

    /**
     * The clock stays fixed after this returns, until clock() resets it.
     */
    private fun on(day: DateTime, range: DateRange): Pair<DateTime, DateTime> {
        DateTimeUtils.setCurrentMillisFixed(day.millis)
        return range.dateRange()
    }

    /**
     * Restores the real clock, so later tests that rely on Joda's current time are not left on the
     * fixed moment.
     */
    @After
    fun clock() = DateTimeUtils.setCurrentMillisSystem()

    /**
     * A time in the middle of the afternoon, so each range end must be moved to a day boundary
     * rather than left at this time.
     */
    private val day = DateTime(2026, 3, 15, 14, 30)

    @Test
    fun lastMonthIsThePreviousCalendarMonth() {
        val (from, to) = on(day, DateRange.LastMonthRange())
        assertEquals(DateTime(2026, 2, 1, 0, 0), from)
        // The end is the last millisecond of that month's last day, not midnight of the following
        // day.
        assertEquals(DateTime(2026, 2, 28, 0, 0).millisOfDay().withMaximumValue(), to)
    }

    @Test
    fun thisMonthAndTodayEndAtTheEndOfToday() {
        // Both ranges end at the last millisecond of the fixed day, not at the fixed moment
        // itself.
        assertEquals(DateTime(2026, 3, 1, 0, 0) to day.millisOfDay().withMaximumValue(), on(day, DateRange.ThisMonthRange()))
        assertEquals(DateTime(2026, 3, 15, 0, 0) to day.millisOfDay().withMaximumValue(), on(day, DateRange.TodayRange()))
    }

    @Test
    fun theFilterListsOfferTheSameRangesTheyMatch() {
        // Equality here relies on the range types' equals; index 1 is this month and index 3 is
        // all time.
        assertEquals(DateRange.ThisMonthRange(), DateRange.compactPeriods()[1])
        assertEquals(DateRange.AllTimeRange(), DateRange.compactPeriods()[3])
    }
}
