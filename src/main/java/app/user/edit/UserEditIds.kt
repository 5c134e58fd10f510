package app.user.edit

/**
 * Icons of a user's contact rows: nickname, phone and e-mail.
 */
object UserEditIds {
    val nicknameLabel = R.drawable.ic_profile_section_nickname
    val phoneLabel = R.drawable.ic_profile_section_phone
    val emailLabel = R.drawable.ic_profile_section_email
}
