package app.module

import co.quateto.gap.R

/**
 * Titles of the company's virtual phone sections: active numbers, then archived ones.
 */
object PhoneSection {
    val ACTIVE = R.string.phones_active
    val ARCHIVED = R.string.phones_archived
}
