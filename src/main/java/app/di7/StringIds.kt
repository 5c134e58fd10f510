package app.di7

import co.quateto.gap.R

/**
 * Titles of the call filter choices (call type, status, virtual phone, participants).
 */
object StringIds {
    val callTypeAll = R.string.call_type_all
    val callTypeWorked = R.string.call_type_worked
    val callTypeMissed = R.string.call_type_missed
    val callTypeOutgoing = R.string.call_type_outgoing
    val filterOff = R.string.filter_off
    val filterOn = R.string.filter_on
    val virtualPhoneAny = R.string.virtual_phone_any
    val phoneAny = R.string.phone_any
    val phoneSelected = R.string.phone_selected
}
