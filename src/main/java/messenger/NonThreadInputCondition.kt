/*
 * True only when the flag is unset, the chat is not a thread and the attachment is not an edit;
 * null attachments pass.
 */
package messenger

import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat

internal class NonThreadInputCondition {
    operator fun invoke(
        value: Boolean,
        chat: Chat,
        attachment: TitledItem?
    ): Boolean {
        return !value &&
                chat.chatSubtype != SubTypeChat.THREAD &&
                attachment !is EditMessage
    }
}
