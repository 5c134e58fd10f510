/*
 * Turns each MessageTask into the rows a chat list shows, and picks status icons from a row's bit
 * flags. buildItemsForList walks the messages in order and puts each message's rows, plus any date
 * and unread rows, at the front of one list, so the last message ends up first. buildItems gets
 * its flags from computeFlags and then fills a MessageItemList. In that list, deduceFlags and
 * nextDecorations read the rows already added, so the order of the adds decides each row's flags
 * and top offset. Emails and calls take the buildCompactItems path instead. The icon functions
 * read the same flags and test the status masks in a fixed priority.
 */
package app.chat3

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannedString
import android.util.Log
import app.attachment.ui.VideoAttachItem
import app.chat.item.FileAttachmentItem
import app.chat.item.LinkPreviewItem
import app.chat.item.MessageImageAttachItem
import app.chat.item.MessageReplyItem
import app.chat.item.MessageTextItem
import app.chat.item.MessageUserHeaderItem
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.Decorations
import app.message.items.CountedItem
import app.message.items.DateItem
import app.message.items.ReactionsItem
import app.messenger.MessageEventItem
import app.messenger.MessageItem
import app.messenger.MessageItem2
import app.task.MessageTask
import app.chat3.MessageFlags.addFlag
import app.chat3.MessageFlags.hasAnyFlag
import app.chat3.MessageFlags.hasFlag
import app.ui.ContextUtils.getTintedDrawable
import com.belbero.model.attachment.AttachType
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.MessageKind
import io.noties.markwon.Markwon
import messenger.ColorRes
import messenger.DrawableRes
import upload.UploadAttachTask
import vi.FeedItem

/**
 * Builds the chat rows of messages and picks the status icons of a row's flags.
 */
internal object MessageItemFactory {

/**
 * Builds the rows for a single MessageTask:
 * - Emails/calls are shown as event rows
 * - SYSTEM/DEAL/TASK messages are rendered as a single text row
 * - All other kinds get the action header, the reply, the text with its link preview, the attachments and the reactions
 */
internal fun buildItems(
    context: Context,
    markwon: Markwon,
    messageTask: MessageTask,
    chatParameters: ChatParameters,
    chatTime: Long = -1L,
    previousMessage: MessageTask? = null,
    forcedFlags: Int = 0,
    compact: Boolean = false
): List<DecoratedItem<*>> {
    val message = messageTask.message
    if (message.kind == MessageKind.EMAIL || message.kind == MessageKind.CALL) {
        // Emails and calls are shown as event rows
        return buildCompactItems(
            context = context,
            messageTask = messageTask,
            chatParameters = chatParameters,
            forcedFlags = forcedFlags,
            chatTime = chatTime,
        )
    }

    // chatTime is passed on as userId. previousMessage is what computeFlags sees as the prior
    // message, and buildItemsForList passes null after a date row or unread row.
    val flags = computeFlags(
        task = messageTask,
        previousTask = previousMessage,
        flags = forcedFlags,
        settings = chatParameters,
        userId = chatTime,
    )
    // The list keeps these flags, and every row added below takes its own flags and top offset
    // from the rows already in it, so reordering the adds changes both.
    val list = MessageItemList(flags)
    if (message.kind == MessageKind.SYSTEM ||
        message.kind == MessageKind.DEAL ||
        message.kind == MessageKind.TASK
    ) {
        // The list is still empty here, so this single row gets the base flags with 1024 added,
        // and no header, reply or attachment rows are built.
        list.add(
            TextMessageItem(
                messageTask,
                list.deduceFlags(),
                markwon,
                markwon.toMarkdown(message.content)
            )
        )
        return list
    }

    // Runs first so that a header row, when one is added, is row zero and takes the 1024 flag; the
    // rows after it then see size 1 or more.
    addActionItem(list, messageTask)

    val parentMessage = messageTask.parentMessageTask
    // Right after a header the reply row sees size 1, so it keeps the 0xc0 bits only when
    // hasMessageItem is true; without a header it is row zero and gets 1024.
    if (parentMessage != null) {
        list.add(
            MessageReplyItem(
                messageTask = messageTask,
                flags = list.deduceFlags(),
                parentMessageTask = parentMessage,
                decorations = list.nextDecorations()
            )
        )
    }

    // In compact mode the text row is added even for empty content and shows message.preview as
    // plain text with no markdown. The link preview sits inside this branch, so a message with
    // empty content outside compact mode shows no preview.
    if (message.content.isNotEmpty() || compact) {
        list.add(
            MessageTextItem(
                messageTask = messageTask,
                flags = list.deduceFlags(),
                markwon = markwon,
                content = if (compact) SpannedString.valueOf(message.preview(context)) else markwon.toMarkdown(
                    message.content
                ),
                lightning = chatParameters is ChatParameters.RequestChat,
                decorations = list.nextDecorations(-4)
            )
        )
        val preview = message.linkPreview
        if (preview != null) {
            list.add(
                LinkPreviewItem(
                    task = messageTask,
                    flags = list.deduceFlags(),
                    linkPreview = preview,
                    decorations = list.nextDecorations()
                )
            )
        }
    }

    // Each attachment becomes one row, in list order. Unlisted types add nothing, so they don't
    // shift the flags or offsets of later rows.
    val attachTasks: List<UploadAttachTask> = messageTask.attachTasks
    if (attachTasks.isNotEmpty()) {
        attachTasks.forEach {
            when (it.attach.attachType) {
                AttachType.IMAGE -> {
                    list.add(
                        MessageImageAttachItem(
                            task = messageTask,
                            flags = list.deduceFlags(),
                            uploadTask = it,
                            decorations = list.nextDecorations()
                        )
                    )
                }
                AttachType.FILE -> {
                    list.add(
                        FileAttachmentItem(
                            task = messageTask,
                            flags = list.deduceFlags(),
                            attachTask = it,
                            decorations = list.nextDecorations()
                        )
                    )
                }

                AttachType.AUDIO -> {
                    // Each branch computes its flags and decorations before the add, so either row
                    // sees the same list state. Example: an audio attach with id 5 and mib() of
                    // 3.5 becomes a VideoAttachItem, while id 0 or a size of 12 MiB falls back to
                    // a file row.
                    val item = if (it.attach.id > 0 && it.attach.mib() < 10F)
                        VideoAttachItem(
                            messageTask = messageTask,
                            flags = list.deduceFlags(),
                            attachTask = it,
                            decorations = list.nextDecorations()
                        )
                    else
                        FileAttachmentItem(
                            task = messageTask,
                            flags = list.deduceFlags(),
                            attachTask = it,
                            decorations = list.nextDecorations()
                        )
                    list.add(item)
                }

                else -> {
                    // Other attachment types are not shown
                }
            }
        }
    }
    // Added last, so its top offset follows the final attachment or text row. chatTime is passed
    // as currentUserId.
    if (hasReactionsOrThread(messageTask)) {
        list.add(
            ReactionsItem(
                task = messageTask,
                flags = list.deduceFlags(), reactions = message.reactions, currentUserId = chatTime,
                thread = messageTask.threadTask,
                decorations = list.nextDecorations()
            )
        )
    }
    return list.toList()
}

/** [buildItemsForList] under the names the data source's item builders pass (TaskListItemsBuilder); [notSeenRoot] is the message shown before the first. */
internal fun buildItemsForList(appContext: Context, imageLoader3: Markwon, messages: List<MessageTask>, userId3: Long, chatParameters3: ChatParameters, notSeenRoot: MessageTask?) =
    buildItemsForList(appContext, imageLoader3, messages, userId3, chatParameters3, unreadMessagePrevious = notSeenRoot)

internal fun buildItemsForList(
    context: Context,
    markwon: Markwon,
    messages: List<MessageTask>,
    timestamp: Long,
    chatParameters: ChatParameters,
    unreadMessage: Long = -1L,
    unreadMessagePrevious: MessageTask? = null
): List<DecoratedItem<*>> {
    // Rows are inserted at index 0, so after the loop the last message's rows come first and the
    // first message's rows come last. Within each message, rows keep the order buildItems gave
    // them.
    val list = ArrayList<DecoratedItem<*>>()
    messages.onEachIndexed { index, messageTask ->
        val firstItem = list.firstOrNull()
        // The front of the list is the first row added for the message handled in the step before,
        // so its task is the preceding message. If that row is not a ChatRowItem, previous stays
        // null on later steps and a date row is added.
        var previous = ((firstItem as? ChatRowItem)?.task)
        // The first message is compared with the message given for it
        if (previous == null && index == 0) {
            previous = unreadMessagePrevious
        }
        // Only dayOfYear is compared, so the same day number in two different years counts as one
        // day. Example: a message on day 40 after one on day 39 gets a DateItem.
        val header = previous != null &&
                messageTask.message.createdAt.dayOfYear() != previous.message.createdAt.dayOfYear()
        val unread = previous != null && (previous.message.id == unreadMessage)

        // The date row goes in first and the placeholder is then put in front of it. After the
        // message's rows are inserted, the order is rows, placeholder, date, then the earlier
        // rows.
        if (header || previous == null) {
            list.add(0, DateItem(messageTask.message.createdAt))
        }

        if (unread) {
            list.add(0, PlaceholderItem())
        }

        // After a date row or unread row the message is built with no previous, so computeFlags
        // treats it as not following another message.
        val items = buildItems(
            context,
            markwon,
            messageTask,
            chatParameters,
            timestamp,
            if (header || unread) null else previous
        )
        // last() throws on an empty row list. The catch only logs, and the empty list is still
        // added below.
        try {
            // The current front row will sit right after the new message's rows. When those rows
            // end in a CountedItem, that front row gets a bottom offset of 4 dp.
            if (items.last() is CountedItem) {
                val item = list.firstOrNull()
                if (item is DecorationHolder) {
                    item.containsDecoration(item.decorations.copy(bottomOffsetsDp = 4))
                }
            }
        } catch (e: Exception) {
            Log.e("MessageItem", "Failed to create item for ${messageTask.message}")
        }
        list.addAll(0, items)
    }
    // Extra spacing for the topmost item
    if (list.isNotEmpty()) {
        // Only the front row of the finished list, which is the first row of the last message,
        // gets 8 dp. copy changes the bottom offset alone.
        val item = list.first()
        if (item is DecorationHolder) {
            item.containsDecoration(item.decorations.copy(bottomOffsetsDp = 8))
        }
    }

    return list
}

/**
 * Adds at most one row, and only when the 256 bit is set and the kind is USER, INTEGRATED or
 * external. Its flags follow the same rules as deduceFlags, and since buildItems calls this on an
 * empty list the row gets 1024 added.
 */
private fun addActionItem(list: MessageItemList, messageTask: MessageTask) {
    val flags = list.flags
    val message = messageTask.message

    if (!hasFlag(flags, 256)) {
        return
    }

    val kind = message.kind

    when {
        kind == MessageKind.USER || kind == MessageKind.INTEGRATED -> {
            val previous = list.lastOrNull()
            val zIndex = when {
                list.count() == 0 -> addFlag(flags, 1024)
                list.count() == 1 && list.hasMessageItem -> (flags and 0xc0)
                else -> 0
            }
            val count = if (previous is CountedItem) previous.count() else 0

            list.add(
                MessageUserHeaderItem(
                    messageTask = messageTask, flags = zIndex,
                )
            )
        }

        // External integrations
        kind.isExternalMessage() -> {
            val previous = list.lastOrNull()
            val zIndex = when {
                list.count() == 0 -> addFlag(flags, 1024)
                list.count() == 1 && list.hasMessageItem -> (flags and 0xc0)
                else -> 0
            }
            val count = if (previous is CountedItem) previous.count() else 0
            list.add(
                MessageItem(
                    messageTask = messageTask,
                    flags = zIndex
                )
            )
        }
    }
}

// Flags for the next item: the first one gets 1024, the second one after a message item keeps the 0xc0 bits
private fun MessageItemList.deduceFlags(): Int = when {
    // size counts the rows already added. 0xc0 is 192, so only bits 64 and 128, which iconsForFlags
    // reads for the edited and pinned icons, carry to a second row, and later rows get 0.
    size == 0 -> addFlag(flags, 1024)
    size == 1 && hasMessageItem -> flags and 0xc0
    else -> 0
}

// Decorations offset by the count of the previous item, if it has one
private fun MessageItemList.nextDecorations(offset: Int = 0): Decorations {
    // Example: after a CountedItem whose count() is 12, nextDecorations(-4) gives a top offset of
    // 8. After any other row, or on an empty list, the offset is 0 and the argument is ignored.
    val previous = lastOrNull()
    return Decorations(topOffsetsDp = if (previous is CountedItem) previous.count() + offset else 0)
}

private fun buildCompactItems(
    context: Context,
    messageTask: MessageTask,
    chatParameters: ChatParameters,
    forcedFlags: Int,
    chatTime: Long
): List<DecoratedItem<*>> {
    // previousTask is null, so event rows never take flags from a preceding message.
    val flags = computeFlags(
        task = messageTask,
        previousTask = null,
        flags = forcedFlags,
        settings = chatParameters,
        userId = chatTime,
    )

    val list = MessageItemList(flags)
    val eventTask = messageTask.eventTask
    // Without an eventTask nothing is added and the result is empty.
    eventTask?.also {
        // As row zero it gets the base flags with 1024 added, so the titled row after it sees size
        // 1.
        list.add(MessageEventItem(messageTask = messageTask, position = list.deduceFlags()))
        // The titled row is only added when the event is a FeedItem (a call or an e-mail).
        if (eventTask is FeedItem) {
            list.add(
                MessageItem2(
                    task = messageTask,
                    position = list.deduceFlags(),
                    title = eventTask.title,
                    content = eventTask.content,
                    subtitle = eventTask.buildDescription(context),
                    decorations = list.nextDecorations(-4)
                )
            )
        }

        // Unlike hasReactionsOrThread, any non-null threadTask adds this row even when the thread
        // has no messages, and no reactions are passed.
        messageTask.threadTask?.also {
            list.add(
                ReactionsItem(
                    task = messageTask,
                    flags = list.deduceFlags(), thread = it,
                    decorations = list.nextDecorations()
                )
            )
        }
    }
    return list.toList()
}

/**
 * Adds no more than one status icon: an error match skips the sending check, and either match
 * skips edited and pinned. Otherwise edited comes before pinned. A null drawable is skipped, so
 * the list can be shorter than the matched flags.
 */
internal fun iconsForFlags(flags: Int, context: Context): List<Drawable> {
    val list = ArrayList<Drawable>()
    if (hasAnyFlag(flags, 65568)) {
        getTintedDrawable(DrawableRes.icStatusError, context)?.let { list.add(it) }
    } else if (hasAnyFlag(flags, 8194)) {
        getTintedDrawable(DrawableRes.icStatusSending, context)?.let { list.add(it) }
    } else {
        if (hasFlag(flags, 64)) {
            getTintedDrawable(DrawableRes.icEdited, context, ColorRes.iconTint)?.let { list.add(it) }
        }
        if (hasFlag(flags, 128)) {
            getTintedDrawable(DrawableRes.icPinned, context)?.let { list.add(it) }
        }
    }
    return list
}

/**
 * The checks run in this order and the first match wins, so a value passing both the sent and the
 * read checks shows the sent icon. Only the delivered and read icons use the tint argument, and
 * null comes back when nothing matches.
 */
internal fun iconFor(flags: Int, context: Context, tint: Int = ColorRes.iconTint): Drawable? = when {
    hasAnyFlag(flags, 65568) -> getTintedDrawable(DrawableRes.icStatusError, context)
    hasAnyFlag(flags, 8194) -> getTintedDrawable(DrawableRes.icStatusSending, context)
    hasAnyFlag(flags, 16388) -> getTintedDrawable(DrawableRes.icStatusSent, context)
    hasFlag(flags, 8) -> getTintedDrawable(DrawableRes.icStatusDelivered, context, tint)
    hasAnyFlag(flags, 32784) -> getTintedDrawable(DrawableRes.icStatusRead, context, tint)
    else -> null
}

internal fun iconsForNonSpecial(flags: Int, context: Context): List<Drawable> {
    val list = ArrayList<Drawable>()
    // 73762 is 65568 + 8194, the error and sending masks of iconsForFlags together, so this gives
    // the same icons as iconsForFlags without a status icon.
    if (!hasAnyFlag(flags, 73762)) {
        if (hasFlag(flags, 64)) {
            getTintedDrawable(DrawableRes.icEdited, context, ColorRes.iconTint)?.let { list.add(it) }
        }
        if (hasFlag(flags, 128)) {
            getTintedDrawable(DrawableRes.icPinned, context)?.let { list.add(it) }
        }
    }
    return list
}

/**
 * TextMessageItem rows, which are built for SYSTEM, DEAL and TASK messages, give false here.
 */
internal fun ChatRowItem.isTextItem(): Boolean = this is MessageTextItem

/**
 * Reactions alone are enough. A thread counts only when the message's threadMessagesCount or the
 * thread's current messagesCount is nonzero.
 */
private fun hasReactionsOrThread(messageTask: MessageTask): Boolean {
    val threadTask = messageTask.threadTask
    return (messageTask.message.reactions.size > 0)
            || (threadTask != null && (messageTask.message.threadMessagesCount != 0 || threadTask.threadData.value.messagesCount != 0))
}

// Date header when the message falls on another day than the previous one
internal fun dateHeaderFor(messageTask: MessageTask, previous: MessageTask?): DateItem? {
    // Unlike buildItemsForList, which adds a date row when there is no previous message, this
    // returns null in that case.
    if (previous == null) return null
    val currentDay = messageTask.message.createdAt.dayOfYear()
    val previousDay = previous.message.createdAt.dayOfYear()
    return if (currentDay != previousDay) DateItem(messageTask.message.createdAt) else null
}
}
