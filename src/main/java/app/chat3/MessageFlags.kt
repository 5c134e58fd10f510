/*
 * Computes the bit flags for one chat message from the message itself, its task's delivery event
 * and the message before it. canGroup first decides whether the message starts a new group, which
 * sets 256. Unless the caller already supplied 2048 or any of 62, message-state bits and
 * delivery-status bits are then added, but only on a group start, for bits in 73762, or where they
 * differ from the previous message's bits. Bits for important and edited are added next, and some
 * state bits are stripped by sender and chat type. MessageFlags exposes the same Int helpers in
 * call form.
 */
package app.chat3

import app.task.MessageTask
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import events.DeliveryState
import events.MessengerEvent
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Only USER or external kinds group, and only with the same user and kind, created under 5 minutes
 * apart or both with id -1; e.g. 4 minutes apart groups, 6 minutes apart starts a new group.
 */
internal fun canGroup(messageA: Message, messageB: Message): Boolean {
    val messageKind = messageA.kind
    return (messageKind == MessageKind.USER || messageKind.isExternalMessage()) &&
            messageA.sameUser(messageB) &&
            messageA.sameKind(messageB) &&
            (messageA.within(messageB, 5L, TimeUnit.MINUTES) || messageA.id == -1L && messageB.id == -1L)
}

internal fun Message.sameKind(messageB: Message): Boolean {
    return this.kind == messageB.kind
}

internal fun Message.sameUser(messageB: Message): Boolean {
    return this.userId == messageB.userId
}

internal fun Message.within(messageB: Message, duration: Long, unit: TimeUnit): Boolean {
    // The comparison is strict, so messages exactly 300000 ms apart do not count as within 5
    // minutes.
    return abs(this.createdAt.millis - messageB.createdAt.millis) < unit.toMillis(duration)
}

/**
 * Yields exactly one bit per handled deliveryState, or 0 for a null task, a null eventTask, a
 * non-MessengerEvent or any other state.
 */
private fun statusFlag(messageTask: MessageTask?): Int {
    var flags = 0

    val eventState = (messageTask?.eventTask ?: return 0)

    if (eventState is MessengerEvent) {

        when (eventState.deliveryState) {
            DeliveryState.ERROR -> {
                flags = flags.addFlag(65536)
            }

            DeliveryState.DELIVERED -> {
                flags = flags.addFlag(16384)
            }

            DeliveryState.READ -> {
                flags = flags.addFlag(32768)
            }

            DeliveryState.IN_PROGRESS -> {
                flags = flags.addFlag(8192)
            }

            else -> {

            }
        }
    }

    return flags
}

internal fun Int.addFlag(flag: Int) = this or flag

internal fun Int.addFlagIf(condition: Boolean, flag: Int) = if (condition) this or flag else this

/**
 * Kotlin binds == looser than infix and, so this is (this and flag) == flag and needs every bit of
 * the mask: hasFlag(6, 2) is true, hasFlag(2, 6) is false, though hasAnyFlag(2, 6) is true.
 */
internal fun Int.hasFlag(flag: Int) = this and flag == flag

internal fun Int.hasAnyFlag(flag: Int) = this and flag != 0

internal fun Int.removeFlag(flag: Int) = this and flag.inv()

/**
 * The first matching branch wins, so at most one bit is set, in the order id -1, read, reading,
 * positive id; an unread id of 0 or another negative id gives 0.
 */
private fun messageStateFlags(message: Message?): Int {
    var flags = 0
    if (message == null) return flags

    if (message.id == -1L) {
        flags = flags.addFlag(
            2
        )
    } else if (message.read) {
        flags = flags.addFlag(
            16
        )
    } else if (message.reading) {
        flags = flags.addFlag(
            8
        )
    } else if (message.id > 0L) {
        flags = flags.addFlag(
            4
        )
    }

    return flags
}

internal fun computeFlags(
    task: MessageTask,
    previousTask: MessageTask?,
    flags: Int,
    settings: ChatParameters,
    userId: Long
): Int {
    var messageFlags = flags
    // 256 marks a message that starts a new group
    if (previousTask == null || !canGroup(
            previousTask.message,
            task.message
        )
    ) {
        messageFlags = messageFlags.addFlag(256)
    }
    // A 2048 flag returns right after grouping, so no state, status, important or edited bits are
    // added and nothing is stripped.
    if (messageFlags.hasFlag(2048)) {
        return messageFlags
    }
    // 62 is 2|4|8|16|32; if the caller already set any of these, both state and status computation
    // are skipped.
    if (!messageFlags.hasAnyFlag(62)) {
        val messageStateFlags = messageStateFlags(task.message)
        val previousMessageStateFlags = messageStateFlags(previousTask?.message)
        // 73762 is 65536|8192|32|2; of state bits only 2 can match, so e.g. two grouped read
        // messages both yield 16 and the second gets no state bit.
        val shouldAddMessageStateFlags =
            messageFlags.hasFlag(256) ||
                    messageStateFlags.hasAnyFlag(73762) ||
                    (messageStateFlags != previousMessageStateFlags)

        if (shouldAddMessageStateFlags) {
            messageFlags = messageFlags.addFlag(messageStateFlags)
        }

        val statusFlags: Int = statusFlag(task)
        // A null previousTask gives 0, so any status on the first message counts as a change.
        val previousStatusFlags: Int = statusFlag(previousTask)
        val shouldAddStatusFlags =
            messageFlags.hasFlag(
                256
            ) || statusFlags.hasAnyFlag(73762) || statusFlags !=
                    previousStatusFlags

        // 16384 and 32768 are outside 73762 and appear only on a group start or when they differ
        // from the previous status.
        if (shouldAddStatusFlags) {
            messageFlags = messageFlags.addFlag(statusFlags)
        }
    }
    if (task.message.important) {
        messageFlags = messageFlags.addFlag(64)
    }
    if (task.message.editedAt != null) {
        messageFlags = messageFlags.addFlag(128)
    }

    task.message.apply {
        // Outside the own-USER-in-PlainChat case, own messages lose 4|8|16 and keep 2 and 32,
        // while others lose all of 62; status bits are never stripped here.
        if (!(this.userId == userId && this.kind == MessageKind.USER && settings is ChatParameters.PlainChat)) {
            messageFlags = if (this.userId == userId) {
                messageFlags.removeFlag(28)
            } else {
                messageFlags.removeFlag(62)
            }
        }
    }

    return messageFlags
}

/**
 * The flag helpers above in call form, as the list operations and items use them:
 * `MessageFlags.hasFlag(flags, 2)`.
 */
object MessageFlags {
    fun addFlag(flags: Int, flag: Int) = flags.addFlag(flag)
    fun addFlagIf(flags: Int, condition: Boolean, flag: Int) = flags.addFlagIf(condition, flag)
    fun hasFlag(flags: Int, flag: Int) = flags.hasFlag(flag)
    fun hasAnyFlag(flags: Int, flag: Int) = flags.hasAnyFlag(flag)
    fun removeFlag(flags: Int, flag: Int) = flags.removeFlag(flag)

    /** All the given flags set together, e.g. `combine(2048, 512)`. */
    fun combine(vararg flags: Int) = flags.fold(0) { acc, flag -> acc.addFlag(flag) }

    /**
     * The qualified name is needed because an unqualified call would resolve to this member and
     * recurse forever.
     */
    fun computeFlags(task: MessageTask, previousTask: MessageTask?, flags: Int, settings: ChatParameters, userId: Long) =
        app.chat3.computeFlags(task, previousTask, flags, settings, userId)
}
