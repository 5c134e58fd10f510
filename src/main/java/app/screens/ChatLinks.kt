package app.screens

import android.os.Parcel
import app.navigation.Deeplink

/**
 * The links the chat screen opens from its menu, widgets and actions sheet. Each opens through
 * the navigator that registers its type in NavigatorRegistry; while none does, nothing opens.
 */
abstract class ChatLink(val id: Long) : Deeplink {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
    }
}

/** The chat's info: members, files, links. */
class ChatInfoScreen(chatId: Long) : ChatLink(chatId)

/** The clients of a deal's chat. */
class ClientsScreen(chatId: Long) : ChatLink(chatId)

/** The products and services of a deal's chat. */
class CustomerItemsScreen(chatId: Long) : ChatLink(chatId)

/** The deal of a deal's chat. */
class DealScreen(chatId: Long) : ChatLink(chatId)

/** The details of a discussion. */
class DiscussionScreen(chatId: Long) : ChatLink(chatId)

/** A user's card. */
class ProfileScreen(userId: Long) : ChatLink(userId)

/**
 * A new task in the chat, its text taken from a message: the task form's draft (the tasks
 * navigator opens it), linked to the chat.
 */
fun CreateTaskScreen(chatId: Long, text: String? = null): Deeplink =
    app.parcel.TaskDraft(primaryId = chatId, content = text.orEmpty(), title = "message")
