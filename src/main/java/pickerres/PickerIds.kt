package pickerres

import co.quateto.gap.R

/**
 * View ids inside the layouts of the material date and time pickers.
 */
object PickerIds {
    /** The date picker's animator holding the day and year views. */
    val animator: Int get() = R.id.mdtp_animator

    /** The previous-month arrow of the day picker. */
    val firstButton: Int get() = R.id.mdtp_previous_month_arrow

    /** The next-month arrow of the day picker. */
    val secondButton: Int get() = R.id.mdtp_next_month_arrow

    /** The background behind the time picker's header. */
    val header: Int get() = R.id.mdtp_time_display_background
}
