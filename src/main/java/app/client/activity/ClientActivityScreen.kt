package app.client.activity

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import app.callrecord.ClientCallTarget
import app.dialogs.LoadingDialog
import app.navigation.navigateTo
import app.results.loadClients
import app.selection.UserSelectionRequest
import app.task.MessageTask
import app.ui.binding.CoroutineViewBinder
import co.quateto.inbox.model.InputChannel
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.message.Message
import dialog.ActionSheetDialog
import kotlinx.coroutines.launch
import kotlinx.coroutines.p2_2
import select.clients.SelectClientsFragment

open class ClientActivityScreen(
    private val request: InboxRequest,
) : Screen<ClientActivityFragment>() {

    private inner class ChannelSelectorClickAction(private val binder: CoroutineViewBinder<View>) : suspend () -> Unit {
        override suspend fun invoke() {
            openChannelPicker(binder.view.context)
        }
    }

    // Shows the icon of the selected channel's contact kind, or the default icon
    private inner class ContactIconBinder(private val binder: CoroutineViewBinder<View>) : suspend (InputChannel) -> Unit {
        override suspend fun invoke(request: InputChannel) {
            val icon = binder.view.findViewById<ImageView>(R.id.contactIcon)
            // Nothing is set if the layout has no contactIcon view; a channel with no kind shows
            // the default icon.
            icon?.setImageResource(request.kind?.iconRes ?: R.drawable.default_icon)
        }
    }

    private inner class ShowActionsDialogHandler(private val context: Context) : (DialogInterface) -> Unit {
        override fun invoke(button: DialogInterface) {
            // launch returns at once, so navigation to SelectClientsFragment runs without waiting;
            // the coroutine attaches only the first client from loadClients, and first() throws if
            // there is none.
            scope.launch(p2_2.o) {
                val client = loadClients(UserSelectionRequest).first()
                // The loading dialog stays up while the client is attached and its observation is
                // set up.
                LoadingDialog.withLoading(context) {
                    observeClientAttachment(viewModel.attachToClient(client))
                }
            }
            rootRouter.navigateTo(SelectClientsFragment(false, emptyList()))
        }
    }

    object NoOpBooleanHandler : (Boolean) -> Unit {
        /**
         * Deliberately ignores the value.
         */
        override fun invoke(handler: Boolean) = Unit
    }

    private inner class MessageFlagAction(private val task: MessageTask) : suspend (Message) -> Unit {
        /**
         * The Message argument is ignored; the retry targets the task's uuid.
         */
        override suspend fun invoke(request: Message) {
            viewModel.retryMessage(task.uuid)
        }
    }

    private inner class MessageCancelAction(private val task: MessageTask) : suspend (Message) -> Unit {
        override suspend fun invoke(request: Message) {
            viewModel.cancelMessage(task.uuid)
        }
    }

    private inner class MessageDetailsAction(private val task: MessageTask) : suspend (Message) -> Unit {
        /**
         * Ignores the Message argument and hands the result of deleting task.message to
         * handleAction.
         */
        override suspend fun invoke(request: Message) {
            handleAction(
                viewModel.deleteMessage(task.message)
            )
        }
    }

    private inner class MessageSnoozeAction(private val task: MessageTask) : suspend (Message) -> Unit {
        override suspend fun invoke(request: Message) {
            viewModel.applyMessageTask(task)
        }
    }

    private inner class MessageForwardAction(private val task: MessageTask) : suspend (Message) -> Unit {
        override suspend fun invoke(request: Message) {
            viewModel.repeatExternalMessage(task)
        }
    }

    private inner class MessageRemoveAction : suspend (Message) -> Unit {
        /**
         * Unlike the task-based actions, this uses the id of the Message it is given.
         */
        override suspend fun invoke(request: Message) {
            viewModel.removeExternalMessage(request.id)
        }
    }

    private inner class MessageReplyAction : suspend (Message, String) -> Unit {
        override suspend fun invoke(sender: Message, input: String) {
            viewModel.editMessage(sender, input)
        }
    }

    /**
     * This request shadows the screen's own request, so the call target comes from the one passed
     * in.
     */
    private inner class ConfirmInboxRequestHandler(private val request: InboxRequest) : (DialogInterface) -> Unit {
        override fun invoke(result: DialogInterface) {
            handleEvent(ClientCallTarget(request.entityId), rootRouter)
        }
    }

    private inner class DialogDismissHandler(
        private val sheet: ActionSheetDialog,
        private val context: Context,
    ) : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            // The sheet is dismissed first so the filter menu is not shown over it.
            sheet.dismiss()
            showFilterMenu(context)
        }
    }
}
