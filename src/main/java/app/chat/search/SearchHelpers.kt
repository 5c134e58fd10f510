package app.chat.search

import android.content.Context
import app.chat3.MessageItemFactory
import app.config.AppSettings
import app.di2.IdTokenStore
import app.di2.tokenId
import app.items3.DecoratedItem
import app.task.MessageTask
import app.task.asTasks as asMessageTasks
import com.belbero.model.chat.ChatParameters
import io.noties.markwon.Markwon

/** The signed-in user's token store. */
internal val AppSettings.token: IdTokenStore get() = settingsService

/** The signed-in user's id. */
internal val IdTokenStore.tokenId: Long get() = tokenId()

/**
 * The rows of [messages] as the chat shows them, with no unread divider: [MessageItemFactory.buildItemsForList]
 * with its defaults.
 */
internal fun MessageItemFactory.buildItemsForListWithDefaults(
    context: Context,
    markwon: Markwon,
    messages: List<MessageTask>,
    currentUserId: Long,
    chatParameters: ChatParameters,
): List<DecoratedItem<*>> = buildItemsForList(context, markwon, messages, currentUserId, chatParameters)

/**
 * These messages as tasks of chat [parameters]; [private] tells whether each task follows its
 * thread (the parent message's thread state), as `withParent` does.
 */
internal suspend fun List<com.belbero.model.message.Message>.asTasks(
    scope: kotlinx.coroutines.CoroutineScope,
    definitions: org.koin.core.Koin,
    parameters: ChatParameters,
    private: Boolean,
): List<MessageTask> = asMessageTasks(scope, definitions, parameters, private)
