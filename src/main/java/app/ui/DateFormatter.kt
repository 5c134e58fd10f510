package app.ui

import android.content.Context
import java.util.Locale
import kotlin.math.absoluteValue
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.LocalDate
import org.joda.time.Minutes
import org.joda.time.Years

/**
 * Форматирует дату/время в относительном виде.
 *
 * Правила форматирования:
 * - Менее минуты: строка из ресурсов
 * - Менее часа: строка из ресурсов с числом минут
 * - Менее 5 часов: строка из ресурсов с числом часов
 * - Сегодня: "HH:mm"
 * - Вчера / завтра: строка из ресурсов и "HH:mm"
 * - От двух до шести дней: "EEE, HH:mm" (день недели)
 * - В этом году: "dd.MM"
 * - В другом году: "dd.MM.yyyy"
 */
fun DateTime.formatRelative(context: Context): String {
    // A single instant is captured so that every comparison below uses the same "now".
    val now = DateTime()

    // Значения вычисляются лениво, при первом обращении
    val minutesAgo by lazy { Minutes.minutesBetween(now, this).minutes.absoluteValue }
    // Branches are tested in order, so hours are computed only when minutes are 1 or more.
    // Absolute values make future times within 5 hours use the same strings as past ones.
    val hoursAgo by lazy { Hours.hoursBetween(now, this).hours.absoluteValue }
    val daysAgo by lazy {
        // This value is signed and counts calendar days: negative means past and positive means
        // future. For example, 23:00 two days before today gives -2.
        Days.daysBetween(now.withTimeAtStartOfDay(), this.withTimeAtStartOfDay()).days
    }
    val isSameYear by lazy { this.withTimeAtStartOfDay().year == now.withTimeAtStartOfDay().year }

    // Single quotes around the resource text make Joda print it literally instead of reading its
    // letters as pattern fields.
    return toString(
        when {
            minutesAgo < 1 -> "'${context.getString(StringResources.less_than_minute)}'"
            hoursAgo < 1 -> "'${context.getString(StringResources.minutes_relative, minutesAgo)}'"
            hoursAgo < 5 -> "'${context.getString(StringResources.hours_relative, hoursAgo)}'"
            daysAgo == 0 -> "HH:mm"
            daysAgo == -1 -> "'${context.getString(StringResources.yesterday)}', HH:mm"
            daysAgo == 1 -> "'${context.getString(StringResources.tomorrow)}', HH:mm"
            daysAgo in -6..-2 -> "EEE, HH:mm"
            daysAgo in 2..6 -> "EEE, HH:mm"
            isSameYear -> "dd.MM"
            else -> "dd.MM.yyyy"
        },
        Locale.getDefault()
    )
}

/**
 * Форматирует дату/время для отображения.
 *
 * Правила форматирования (более краткие):
 * - Сегодня: "HH:mm"
 * - Вчера / завтра: строка из ресурсов и "HH:mm"
 * - От двух до шести дней: "EEE, HH:mm" (день недели)
 * - В этом году: "dd.MM, HH:mm"
 * - В другом году: "dd.MM.yyyy, HH:mm"
 */
fun DateTime.formatDateTime(context: Context): String {
    val now = DateTime()
    val daysAgo by lazy {
        Days.daysBetween(now.withTimeAtStartOfDay(), this.withTimeAtStartOfDay()).days
    }
    val isSameYear by lazy { this.withTimeAtStartOfDay().year == now.withTimeAtStartOfDay().year }

    return toString(
        when {
            daysAgo == 0 -> "HH:mm"
            daysAgo == -1 -> "'${context.getString(StringResources.yesterday)}', HH:mm"
            daysAgo == 1 -> "'${context.getString(StringResources.tomorrow)}', HH:mm"
            daysAgo in -6..-2 -> "EEE, HH:mm"
            daysAgo in 2..6 -> "EEE, HH:mm"
            isSameYear -> "dd.MM, HH:mm"
            else -> "dd.MM.yyyy, HH:mm"
        },
        Locale.getDefault()
    )
}

/**
 * Форматирует только дату (без времени).
 */
fun DateTime.formatDate(context: Context): String {
    // Converting to LocalDate drops the time, so comparisons are by calendar date only.
    val target = LocalDate(this)
    val now = LocalDate.now()
    val daysAgo by lazy { Days.daysBetween(now, target).days }
    // This counts whole years, not calendar years. A date eleven months back that falls in the
    // previous year gives 0 and uses the pattern without a year.
    val yearsAgo by lazy { Years.yearsBetween(now, target).years }

    return target.toString(
        when {
            daysAgo == 0 -> "'${context.getString(StringResources.today)}'"
            daysAgo == -1 -> "'${context.getString(StringResources.yesterday)}'"
            daysAgo == 1 -> "'${context.getString(StringResources.tomorrow)}'"
            yearsAgo != 0 -> "dd.MM.yyyy, EEEE"
            else -> "d MMMM, EEEE"
        },
        Locale.getDefault()
    ).capitalize()
}

/**
 * Форматирует дату LocalDate для отображения.
 */
fun LocalDate.formatLocalDate(context: Context): String {
    val now = LocalDate.now()
    val daysCount by lazy { Days.daysBetween(now, this).days }
    // This counts whole years, so a nearby date in another calendar year can still use the pattern
    // without a year.
    val yearsCount by lazy { Years.yearsBetween(now, this).years }

    return toString(
        when {
            daysCount == 0 -> "'${context.getString(StringResources.today)}'"
            daysCount == -1 -> "'${context.getString(StringResources.yesterday)}'"
            daysCount == 1 -> "'${context.getString(StringResources.tomorrow)}'"
            yearsCount != 0 -> "dd.MM.yyyy"
            else -> "d MMMM, EEEE"
        },
        Locale.getDefault()
    ).capitalize()
}

/**
 * Форматирует полную дату и время.
 */
fun DateTime.formatFull(): String = toString("d MMMM yyyy, H:mm")

/**
 * Проверяет, приходятся ли две даты на один и тот же день.
 */
fun DateTime.isSameDay(other: DateTime): Boolean {
    // Compares year and day of year in each value's own zone.
    return year == other.year && dayOfYear == other.dayOfYear
}

/**
 * Возвращает дату в 23:59:59.999 того же дня.
 */
fun DateTime.endOfDay(): DateTime = withTime(23, 59, 59, 999)

/**
 * Java-style entry points for the helpers of this file: `DateFormatter.formatDate(date, context)`
 * is `date.formatDate(context)`.
 */
object DateFormatter {

    fun formatRelative(dateTime: DateTime, context: Context): String = dateTime.formatRelative(context)

    fun formatDateTime(dateTime: DateTime, context: Context): String = dateTime.formatDateTime(context)

    fun formatDate(dateTime: DateTime, context: Context): String = dateTime.formatDate(context)

    fun formatLocalDate(date: LocalDate, context: Context): String = date.formatLocalDate(context)

    fun formatFull(dateTime: DateTime): String = dateTime.formatFull()

    fun isSameDay(dateTime: DateTime, other: DateTime): Boolean = dateTime.isSameDay(other)
}
