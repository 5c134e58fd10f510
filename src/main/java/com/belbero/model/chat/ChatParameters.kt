/*
 * Describes which chat a request targets: subclasses give a URL path prefix and a query key/value
 * pair, and each instance holds its own flow of chat ids, which only PlainChat seeds.
 */
package com.belbero.model.chat

import kotlinx.coroutines.flow.MutableStateFlow

sealed class ChatParameters {

    val chatIds: MutableStateFlow<List<Long>> = MutableStateFlow(emptyList())

    open fun pathPrefix(): String {
        return ""
    }

    /**
     * The key comes first and the value second, so ClientActivity(7) gives client_id to "7".
     */
    open fun messagesQuery(): Pair<String, String> {
        return "" to ""
    }

    /**
     * Marker with no members, implemented by ClientActivity and InboxContactActivity but not by
     * PlainChat.
     */
    interface RequestChat

    class ClientActivity(@JvmField val clientId: Long) :
        ChatParameters(),
        RequestChat {

        override fun messagesQuery(): Pair<String, String> {
            return "client_id" to "$clientId"
        }

        override fun pathPrefix(): String {
            return "clients/$clientId"
        }
    }

    class InboxContactActivity(@JvmField val chatId: Long) :
        ChatParameters(),
        RequestChat {

        override fun messagesQuery(): Pair<String, String> {
            return "chat_id" to "$chatId"
        }

        override fun pathPrefix(): String {
            return "chats/$chatId"
        }
    }

    class PlainChat(@JvmField val chatId: Long) : ChatParameters() {

        init {
            chatIds.value = listOf(chatId)
        }

        override fun messagesQuery(): Pair<String, String> {
            return "chat_id" to "$chatId"
        }

        override fun pathPrefix(): String {
            return "chats/$chatId"
        }
    }

    /**
     * Overrides nothing, so it keeps the base defaults.
     */
    class Thread : ChatParameters()
}
