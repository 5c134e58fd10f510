package app.client.activity

import android.content.DialogInterface
import android.view.View
import app.message.actions.MessageActions
import app.ui.binding.CoroutineViewBinder
import co.quateto.gap.R
import co.quateto.messenger.view.MessageInputView
import com.belbero.model.message.Message
import com.google.android.material.button.MaterialButton
import dialog.ActionSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/** The sheet's title: the request conversation's name for [ActionSheetDialog.setTitleText]. */
fun ActionSheetDialog.setHeader(textRes: Int) = setTitleText(textRes)

/** A row with a ready title: the request conversation's name for [ActionSheetDialog.addAction]. */
fun ActionSheetDialog.addItem(icon: Int, title: String, onClick: (DialogInterface) -> Unit): MaterialButton =
    addAction(icon, title, -1, onClick)

/** Runs [block] with each value of [data] while the view is bound. */
fun <T> CoroutineViewBinder<*>.bind(data: Flow<T>, block: suspend (T) -> Unit) = collectFlow(data, block)

/** The input counts as expanded while its field has the focus (the keyboard is up). */
val MessageInputView.expandedState: Flow<Boolean>
    get() = callbackFlow {
        trySend(input.hasFocus())
        input.setOnFocusChangeListener { _, focused -> trySend(focused) }
        awaitClose { input.onFocusChangeListener = null }
    }

/** Reply with a title for the preview: the message's own text. */
fun MessageActions.onReply(block: suspend (Message, String) -> Unit) = onReply { block(it, it.content) }

/** Approve a message that waits for confirmation. */
fun MessageActions.onApprove(block: suspend () -> Unit) = sheetAction(R.drawable.ic_check, R.string.message_approve, block)

/** Decline a message that waits for confirmation. */
fun MessageActions.onDecline(block: suspend () -> Unit) = sheetAction(R.drawable.ic_message_cancel, R.string.message_decline, block)

/** Show when the message was sent. */
fun MessageActions.onShowInfo(block: suspend () -> Unit) = sheetAction(R.drawable.ic_chat_info, R.string.message_info, block)

private fun MessageActions.sheetAction(icon: Int, title: Int, block: suspend () -> Unit) =
    sheet.addActionWithIcon(icon, title) { CoroutineScope(Dispatchers.Main.immediate).launch { block() } }
