package app.user.edit

/**
 * Strings of the profile edit form.
 */
object Strings {
    val nicknameHint = R.string.user_edit_nickname_hint
    val resendLimitTitle = R.string.user_edit_resend_limit_title
    val resendLimitMessage = R.string.user_edit_resend_limit_message
    val resendLimitButton = R.string.user_edit_resend_limit_button
}

/**
 * Messages the profile edit form shows as toasts.
 */
object ToastStrings {
    val avatarChangeFailed = R.string.user_edit_avatar_change_failed
}

/**
 * Icons of the profile edit form's fields.
 */
object Icons {
    val nickname = R.drawable.ic_profile_section_nickname
    val department = R.drawable.ic_field
    val company = R.drawable.ic_profile_section_company
}

/**
 * Background colours of the profile edit form's items.
 */
object Decorations {
    val field = R.color.field_background
    val confirmEmail = R.color.user_edit_confirm_email_background
}
