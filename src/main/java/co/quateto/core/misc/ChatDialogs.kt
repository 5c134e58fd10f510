/*
 * Each public DialogHost extension hands off to a private Context extension that shows a Material
 * alert dialog and suspends the caller until the user answers. The yes/no dialogs resume true on
 * the positive button and false on the negative one. Dismissing them with back or an outside tap
 * throws a CancellationException, which coroutines treat as cancellation rather than as a failure.
 * Cancelling the calling coroutine closes an open yes/no dialog. The stage picker returns the
 * chosen Stage and throws CancellationException for both its cancel button and a dismissal.
 */
package co.quateto.core.misc

import android.content.Context
import app.res.StringIds
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.crm.Stage
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// =====================================================
// 1) Диалог выхода из чата / отключения обсуждения
// =====================================================

suspend fun DialogHost.leaveChat(
        context: Context,
        chat: Chat,
): Boolean = context.confirmLeaveChat(chat)

// =====================================================
// 2) Диалог удаления чата
// =====================================================

suspend fun DialogHost.deleteChat(
        context: Context,
        chat: Chat,
): Boolean = context.confirmDeleteChat(chat)

// =====================================================
// 3) Диалог архивации чата
// =====================================================

suspend fun DialogHost.archiveChat(
        context: Context,
        chat: Chat,
): Boolean = context.confirmArchiveChat(chat)

// =====================================================
// 4) Диалог «обсуждение» (включение / выключение)
// =====================================================

suspend fun DialogHost.toggleDiscussion(
        context: Context,
        chat: Chat,
): Boolean = context.confirmToggleDiscussion(chat)

// =====================================================
// 5) Диалог выбора стадии
// =====================================================

suspend fun DialogHost.chooseStage(
        context: Context,
        chat: Chat,
        stages: List<Stage>,
): Stage = context.showStagePicker(chat, stages)


/**
 * Only the message depends on the subtype. A DISCUSSION chat gets LEAVE_DISCUSSION_MESSAGE, and
 * any other subtype gets LEAVE_CHAT_MESSAGE; the title and buttons are the same in both cases.
 */
private suspend fun Context.confirmLeaveChat(chat: Chat): Boolean =
        suspendCancellableCoroutine { cont ->
            val isDiscussion = chat.chatSubtype == SubTypeChat.DISCUSSION
            // show() returns the dialog it created, and that reference is kept so the cancellation
            // handler below can close it.
            val dialog = MaterialAlertDialogBuilder(this)
                    .setTitle(StringIds.LEAVE_CHAT_TITLE)
                    .setMessage(if (isDiscussion) StringIds.LEAVE_DISCUSSION_MESSAGE else StringIds.LEAVE_CHAT_MESSAGE)
                    .setPositiveButton(StringIds.LEAVE_CHAT_CONFIRM) { _, _ -> cont.resume(true) }
                    .setNegativeButton(StringIds.CANCEL) { _, _ -> cont.resume(false) }
                    .setOnCancelListener { cont.resumeWithException(CancellationException()) }
                    .show()

            // Without this, a cancelled caller would leave the dialog on screen, and a later tap
            // would resume a continuation that is already finished. dismiss() does not fire the
            // cancel listener, so this path does not throw a second time.
            cont.invokeOnCancellation { dialog.dismiss() }
        }

/**
 * Title, message and button texts are fixed for deletion. The result contract matches
 * confirmLeaveChat.
 */
private suspend fun Context.confirmDeleteChat(chat: Chat): Boolean =
        suspendCancellableCoroutine { cont ->
            val dialog = MaterialAlertDialogBuilder(this)
                    .setTitle(StringIds.DELETE_CHAT_TITLE)
                    .setMessage(StringIds.DELETE_CHAT_MESSAGE)
                    .setPositiveButton(StringIds.DELETE_CHAT_CONFIRM) { _, _ -> cont.resume(true) }
                    .setNegativeButton(StringIds.CANCEL) { _, _ -> cont.resume(false) }
                    .setOnCancelListener { cont.resumeWithException(CancellationException()) }
                    .show()

            // Closes the dialog when the awaiting coroutine is cancelled, as in confirmLeaveChat.
            cont.invokeOnCancellation { dialog.dismiss() }
        }

/**
 * Same true/false contract as confirmLeaveChat, including the cancel listener.
 */
private suspend fun Context.confirmArchiveChat(chat: Chat): Boolean =
        suspendCancellableCoroutine { cont ->
            val dialog = MaterialAlertDialogBuilder(this)
                    .setTitle(StringIds.ARCHIVE_CHAT_TITLE)
                    .setMessage(StringIds.ARCHIVE_CHAT_MESSAGE)
                    .setPositiveButton(StringIds.ARCHIVE_CHAT_CONFIRM) { _, _ -> cont.resume(true) }
                    .setNegativeButton(StringIds.CANCEL) { _, _ -> cont.resume(false) }
                    .setOnCancelListener { cont.resumeWithException(CancellationException()) }
                    .show()

            cont.invokeOnCancellation { dialog.dismiss() }
        }

/**
 * Unlike leaving a chat, both the title and the message switch on the subtype. DISCUSSION uses the
 * TOGGLE_DISCUSSION texts and every other subtype uses the TOGGLE_CHAT texts; the confirm button
 * text is shared.
 */
private suspend fun Context.confirmToggleDiscussion(chat: Chat): Boolean =
        suspendCancellableCoroutine { cont ->
            val isDiscussion = chat.chatSubtype == SubTypeChat.DISCUSSION
            // The dialog is kept only so the cancellation handler can dismiss it.
            val dialog = MaterialAlertDialogBuilder(this)
                    .setTitle(if (isDiscussion) StringIds.TOGGLE_DISCUSSION_TITLE else StringIds.TOGGLE_CHAT_TITLE)
                    .setMessage(if (isDiscussion) StringIds.TOGGLE_DISCUSSION_MESSAGE else StringIds.TOGGLE_CHAT_MESSAGE)
                    .setPositiveButton(StringIds.TOGGLE_CONFIRM) { _, _ -> cont.resume(true) }
                    .setNegativeButton(StringIds.CANCEL) { _, _ -> cont.resume(false) }
                    .setOnCancelListener { cont.resumeWithException(CancellationException()) }
                    .show()

            // Closes the dialog if the caller is cancelled while it is still open.
            cont.invokeOnCancellation { dialog.dismiss() }
        }

/**
 * The selection starts at index 0. For example, with stages [A, B, C], pressing confirm without
 * tapping a row returns A, and tapping C first returns C.
 */
private suspend fun Context.showStagePicker(
        chat: Chat,
        stages: List<Stage>,
): Stage = suspendCancellableCoroutine { cont ->

    var selected = 0
    // The names array keeps the order of stages, so the list index the dialog reports maps
    // straight back to stages[selected].
    val stagesNames = stages.map { it.name }.toTypedArray()

    // Tapping a row only records its index and does not close the dialog. The result is decided by
    // the buttons or by a dismissal.
    MaterialAlertDialogBuilder(this)
            .setSingleChoiceItems(stagesNames, selected) { _, index ->
                selected = index
            }
            .setTitle(StringIds.CHOOSE_STAGE_TITLE)
            .setPositiveButton(StringIds.CHOOSE_STAGE_CONFIRM) { _, _ ->
                cont.resume(stages[selected])
            }
            .setNegativeButton(StringIds.CHOOSE_STAGE_CANCEL) { _, _ ->
                cont.resumeWithException(CancellationException())
            }
            .setOnCancelListener {
                // A dismissal and the cancel button end the same way, so the caller cannot tell a
                // declined choice from a dismissed dialog.
                cont.resumeWithException(CancellationException())
            }
            .show()
}
