/*
 * Notification event that a user is typing in a named room, keyed USER_WRITING by default.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName

data class UserTypingEvent(
    @SerializedName("roomName")
    val roomName: String,
    val user: Long,
    val userName: String,
    override val id: String = "",
    override val key: EventKey = EventKey.USER_WRITING
) : NotificationEvent()
