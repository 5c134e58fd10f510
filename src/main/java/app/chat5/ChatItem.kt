/*
 * Pairs a chat with whether it is shown as pinned.
 */
package app.chat5

import co.quateto.core.model.Chat

class ChatItem(
	val chat: Chat,
	val pinned: Boolean
)
