package app.module

import co.quateto.gap.R

/**
 * Strings of the company profile screens.
 */
object StringIds {
    /**
     * Shown under the company name when it is 256 characters or longer.
     */
    val companyNameTooLong = R.string.company_name_too_long

    /**
     * Toast for a failed request that names no field.
     */
    val genericError = R.string.unknown_error_snackbar_message

    /** Error under the invite e-mail field for a malformed address. */
    val EMAIL_INVALID = R.string.invite_email_invalid

    /** Toast after an invite has been sent. */
    val INVITE_SENT = R.string.invite_sent
}
