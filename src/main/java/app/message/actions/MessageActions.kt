/*
 * Builds a menu sheet of actions for one message. Each method adds one icon-and-label entry to the
 * shared sheet, some only when the message qualifies, and the entry's click launches the caller's
 * suspend block in scope with the message. Callers choose the entries by which methods they call;
 * a method that skips its entry never registers the block. The sheet is created with the scope's
 * Job, and every click runs its block in a new coroutine of that scope, so the click handler
 * itself returns at once.
 */
package app.message.actions

import android.content.Context
import com.belbero.model.message.Message
import dialog.ScopedDialog
import emoji.EmojiScreen
import app.navigation.navigate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import messenger.DrawableRes
import messenger.ToastMessage
import org.joda.time.DateTime
import org.joda.time.Minutes
import com.bluelinelabs.conductor.Router
import kotlin.math.abs

class MessageActions(
    private val context: Context,
    private val router: Router,
    private val scope: CoroutineScope,
    private val currentUserId: Long,
    private val message: Message
) {
    /**
     * Job.job throws IllegalStateException if scope's context holds no Job, so the scope passed in
     * must carry one.
     */
    @JvmField
    val sheet = ScopedDialog(context, scope.coroutineContext.job).apply {
        setTitleText(ToastMessage.actionsTitle)
        // Integer math opens the sheet at four fifths of screen height, e.g. 2400 px gives 1920 px.
        behavior.peekHeight = context.resources.displayMetrics.heightPixels * 4 / 5
    }

    fun addReaction(block: suspend (message: Message, emoji: String) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.addReaction, ToastMessage.addReaction) {
            scope.launch {
                val screen = EmojiScreen()
                router.navigate(screen)
                // A failed await yields null through runCatching, and a null emoji ends the
                // coroutine without calling block.
                val emoji = runCatching { screen.selectedEmoji.await() }.getOrNull() ?: return@launch
                block(message, emoji)
            }
        }
    }

    fun cancel(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.cancel, ToastMessage.cancel) {
            scope.launch {
                block(message)
            }
        }
    }

    fun copyText(block: suspend (message: Message) -> Unit) {
        // Blank content, empty or only whitespace, leaves the copy entry out, so block is never
        // wired.
        if (!message.content.isBlank()) {
            sheet.addActionWithIcon(DrawableRes.copyText, ToastMessage.copyText) {
                scope.launch {
                    block(message)
                }
            }
        }
    }

    fun createTask(block: suspend (message: Message) -> Unit) {
        // Same blank-content check as copyText: a message with nothing but whitespace offers no
        // task entry.
        if (!message.content.isBlank()) {
            sheet.addActionWithIcon(DrawableRes.createTask, ToastMessage.createTask) {
                scope.launch {
                    block(message)
                }
            }
        }
    }

    fun createThread(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.createThread, ToastMessage.createThread) {
            scope.launch {
                block(message)
            }
        }
    }

    fun delete(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.delete, ToastMessage.delete) {
            scope.launch {
                block(message)
            }
        }
    }

    // Only the author may edit, and only within a day of the message's creation time.
    fun edit(block: suspend (message: Message) -> Unit) {
        if (message.userId == currentUserId) {
            val t0 = DateTime.now()
            val t1 = message.createdAt
            // The result is negative for a past createdAt, since the count runs from now to the
            // creation time; abs drops the sign.
            val diff = Minutes.minutesBetween(t0, t1).minutes
            // Whole minutes only: created 23 hours ago gives 1380, which is within 1440 and shows
            // the entry; 25 hours gives 1500, which hides it. A createdAt up to a day in the
            // future also passes.
            if (abs(diff) <= 24 * 60) {
                sheet.addActionWithIcon(DrawableRes.edit, ToastMessage.edit) {
                    scope.launch { block(message) }
                }
            }
        }
    }

    fun reply(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.reply, ToastMessage.reply) {
            scope.launch {
                block(message)
            }
        }
    }

    fun retry(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.retry, ToastMessage.retry) {
            scope.launch { block(message) }
        }
    }

    fun share(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.share, ToastMessage.share) {
            scope.launch {
                block(message)
            }
        }
    }

    fun switchImportant(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(
            DrawableRes.switchImportant,
            if (message.important) ToastMessage.unmarkImportant else ToastMessage.markImportant,
        ) {
            scope.launch {
                block(message)
            }
        }
    }

    fun markRead(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.markRead, ToastMessage.markRead) {
            scope.launch { block(message) }
        }
    }

    fun resend(block: suspend (message: Message) -> Unit) {
        sheet.addActionWithIcon(DrawableRes.resend, ToastMessage.resend) {
            scope.launch { block(message) }
        }
    }

    // The names the chat screens call the actions by.
    fun onReply(block: suspend (message: Message) -> Unit) = reply(block)
    fun onEdit(block: suspend (message: Message) -> Unit) = edit(block)
    /**
     * The only alias whose block also receives the chosen emoji; addReaction calls it only after a
     * selection arrives.
     */
    fun onReact(block: suspend (message: Message, emoji: String) -> Unit) = addReaction(block)
    fun onDelete(block: suspend (message: Message) -> Unit) = delete(block)
    fun onMarkRead(block: suspend (message: Message) -> Unit) = markRead(block)
    fun onPin(block: suspend (message: Message) -> Unit) = switchImportant(block)
    fun onCreateTask(block: suspend (message: Message) -> Unit) = createTask(block)
    fun onForward(block: suspend (message: Message) -> Unit) = share(block)
    fun onCancel(block: suspend (message: Message) -> Unit) = cancel(block)
    fun onResend(block: suspend (message: Message) -> Unit) = resend(block)
    fun onRetry(block: suspend (message: Message) -> Unit) = retry(block)
    fun onCopy(block: suspend (message: Message) -> Unit) = copyText(block)
}
