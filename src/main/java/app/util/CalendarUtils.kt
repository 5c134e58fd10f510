/*
 * Helpers for laying out a month grid; they read the receiver and change it in place.
 */
package app.util

import java.util.Calendar

fun Calendar.atStartOfMonthAndDay(): Calendar {
    set(Calendar.DAY_OF_MONTH, 1)
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return this
}

fun Calendar.daysOfMonth(): Int {
    return getActualMaximum(Calendar.DAY_OF_MONTH)
}

fun Calendar.daysOfWeek(): Int {
    return getActualMaximum(Calendar.DAY_OF_WEEK)
}

fun Calendar.daysOfWeekBeforeFirstOfMonth(): Int {
    // Adding daysOfWeek keeps the result non-negative; a Sunday first day (1) with a Monday week
    // start (2) gives (1-2+7)%7 = 6 leading days.
    return (get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + daysOfWeek()) % daysOfWeek()
}
