package app.di10

import co.quateto.gap.R

/**
 * Toast texts of the failed chat actions of the chats list.
 */
object ErrorMessages {
    val chatActionError: Int get() = R.string.discussions_chat_action_error
    val notificationsError: Int get() = R.string.discussions_notifications_error
    val pinError: Int get() = R.string.discussions_pin_error
}
