package app.ui

import co.quateto.gap.R

/**
 * String resources of the date formatting helpers.
 */
object StringResources {
    val less_than_minute = R.string.date_less_than_minute
    val minutes_relative = R.string.date_minutes_relative
    val hours_relative = R.string.date_hours_relative
    val today = R.string.date_today
    val yesterday = R.string.date_yesterday
    val tomorrow = R.string.date_tomorrow
}

/**
 * Array resources of the number formatting helpers.
 */
object ArrayResources {
    val file_size_units = R.array.ui_file_size_units
}

/**
 * Colour resources of the text helpers.
 */
object ColorResources {
    val highlight = R.color.ui_highlight
}
