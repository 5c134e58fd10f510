/*
 * Turns chat threads into a flat list of decorated rows. createThreadItems converts the root and
 * recent messages of every thread into tasks in one batch. For each thread it then adds the root
 * message's content rows, an optional chat-name row and a summary from createMessageItems, which
 * is a count row followed by a few compact recent messages. The last row of each thread block is
 * restyled with LastItemDecorations.
 */
package app.chat3

import android.content.Context
import app.chat.item.CompactMessageItem
import app.deals.list.TextItem
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.Decorations
import app.task.MessageTask
import app.task.asTasks
import co.quateto.core.model.ExtendedThread
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import io.noties.markwon.Markwon
import kotlinx.coroutines.CoroutineScope
import messenger.DecorationDividerPosition
import messenger.PluralsRes
import org.koin.core.Koin

private val DefaultDecorations = Decorations(
    startOffsetDp = 52,
    dividerPosition = DecorationDividerPosition.DEFAULT
)

/**
 * Closes a thread's card with rounded bottom corners, a bottom divider, and extra bottom and side
 * offsets.
 */
private val LastItemDecorations = Decorations(
    roundBottomCorners = true, showBottomDivider = true, horizontalOffsetDp = 60,
    bottomOffsetDp = 12, startOffsetDp = 52,
    dividerPosition = DecorationDividerPosition.DEFAULT
)

fun createMessageItem(task: MessageTask, decorations: Decorations): DecoratedItem<*> = CompactMessageItem(task, 0, decorations =
decorations)

fun createMessageItems(context: Context, tasks: List<MessageTask>, totalCount: Int, unreadCount: Int): List<DecoratedItem<*>> {
    val items = mutableListOf<DecoratedItem<*>>()

    // With unread messages, the hidden count is unread minus loaded: 5 unread and 2 tasks adds a
    // row for 3 more unread. Otherwise it is total minus loaded: 10 and 4 adds a row for 6 more.
    // The count row always comes before the messages.
    if (unreadCount > 0) {
        if (unreadCount > tasks.size)
            items.add(createCountItem(context, PluralsRes.more_unread_messages, unreadCount - tasks.size))
    } else {
        if (totalCount > tasks.size)
            items.add(createCountItem(context, PluralsRes.more_messages, totalCount - tasks.size))
    }

    // Unread threads show up to max(unread, 3) tasks, so 5 unread shows up to 5. Read threads show
    // up to 3.
    val itemCount = if (unreadCount > 0) unreadCount.coerceAtLeast(3) else 3
    val shownTasks = tasks.take(itemCount)
    items.addAll(
        shownTasks.mapIndexed { index, task ->
            val firstItem = index == 0
            val lastItem = index == shownTasks.lastIndex
            createMessageItem(task,
                when {
                    firstItem -> DefaultDecorations.copy(topOffsetDp = 4)
                    lastItem -> LastItemDecorations
                    else -> DefaultDecorations
                }
            )
        }
    )

    return items
}

fun createMessageContentItems(context: Context, markwon: Markwon, messageTask:
MessageTask,
    chatParams: ChatParameters): List<DecoratedItem<*>> {

    return MessageItemFactory.buildItems(
        context,
        markwon,
        messageTask,
        chatParams,
        flags = MessageFlags.combine(2048, 512),
        useCache = true
    ).apply {
        forEachIndexed { i, item ->
            (item as? DecorationHolder)?.apply {

                // Only the first content row gains 8dp of extra top offset, and every decoration
                // holder's divider is set to DEFAULT.
                containsDecoration(decorations.copy(topOffsetDp = decorations.topOffsetDp + (if (i == 0)
                    8 else 0), dividerPosition = DecorationDividerPosition.DEFAULT))
            }
        }
    }
}

suspend fun createThreadItems(context: Context, markwon: Markwon, scope: CoroutineScope,
koin: Koin,
threads: List<ExtendedThread>): List<DecoratedItem<*>> {
    // The root and recent messages of all threads are batched so asTasks runs only once.
    val allMessages = mutableListOf<Message>().apply {
        threads.forEach { addAll(it.lastMessages.plusElement(it.message)) }
    }

    val allTasks = allMessages.asTasks(scope, koin, ChatParameters.Thread(), false)
    val items = mutableListOf<DecoratedItem<*>>()
    threads.forEach { thread ->
        allTasks.firstOrNull {
            it.message.id == thread.message.id
        }?.let { taskOfMessage ->
            items.addAll(createMessageContentItems(context, markwon, taskOfMessage, ChatParameters.Thread()))

            thread.messageChatName?.let {
                items.add(TextItem(it, 0, decorations =
                Decorations(startOffsetDp = 60, dividerPosition = DecorationDividerPosition.DEFAULT)))
            }

            if(thread.lastMessages.isNotEmpty())
                items.addAll(
                    createMessageItems(
                        context,
                        tasks =
                            allTasks.filter {
                            // Keeps the order of allTasks and selects the tasks whose message id
                            // is among this thread's recent messages.
                            thread.lastMessages.map { it.id }.contains(it.message.id)
                        },
                        totalCount = thread.chat.messagesCount,
                        unreadCount = thread.chat.unreadMessagesCount
                    )
                )
            (items.last() as? DecorationHolder)?.containsDecoration(LastItemDecorations)
        }
    }

    return items
}

/**
 * count both picks the plural form and fills the string's format argument.
 */
private fun createCountItem(context: Context,
plural: Int, count: Int) = TextItem(context.resources.getQuantityString(plural, count, count), 8, decorations =
Decorations(startOffsetDp = 60, dividerPosition = DecorationDividerPosition.DEFAULT))
