package co.quateto.core.misc

import android.content.Context
import co.quateto.core.model.Chat
import co.quateto.core.model.crm.Funnel
import kotlinx.coroutines.CoroutineScope

/**
 * Контракт для показа меню действий над чатом.
 */
interface ChatActionsHost {
    /**
     * Показывает меню действий для выбранного чата.
     *
     * Функция создаёт [ChatActions], применяет к нему переданный [builder] и затем открывает диалог.
     * Отображение выполняется только для активных чатов, которые не относятся к поддержке.
     */
    fun chatActions(
        context: Context,
        scope: CoroutineScope,
        chat: Chat,
        backStack: Long,
        currentFunnel: Funnel? = null,
        builder: ChatActions.() -> Unit,
    ) {
        // Inactive and support chats get no menu. The builder is not run and nothing is shown.
        if (!(!chat.isActive || chat.support)) {
            val temp = ChatActions(context, scope, chat, backStack, currentFunnel)
            // The builder runs before show, so the dialog opens with its actions already
            // configured.
            temp.builder()
            temp.dialog.show()
        }
    }
}
