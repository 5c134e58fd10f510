/*
 * Links chat messages to the calls and emails they refer to, and answers the bridge commands that
 * use them. A MessageCommand loads calls or emails from the repository and matches each to a
 * message through its linkedId. It then completes the command's deferred with a map from message
 * id to item. A NotificationCommand carrying an EmailUpdatedEvent pushes the new read state into
 * the matching email item. A ReportCommand gets a list of actions for its item, and canHandle
 * limits which commands reach handle.
 */
package app.di7

import app.bridge.ActionCommand
import app.bridge.BridgeHandler
import app.chat2.MessageRepository
import app.parcel.LongKeyParcel
import app.parcel.PhoneParcel
import app.thread.CallItem
import app.thread.EmailPreviewItem
import app.ui3.DeeplinkAction
import com.belbero.model.call.Call
import com.belbero.model.chat.ChatParameters
import com.belbero.model.email.EmailPreview
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import co.quateto.core.model.EmailUpdatedEvent
import dialog.ActionItem
import app.recording.CallIdParcel
import app.command.MessageCommand
import app.command.NotificationCommand
import app.command.ReportCommand
import co.quateto.gap.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LeadsBridge : BridgeHandler, KoinComponent {
    /**
     * Resolved lazily through Koin on first use, so Koin must be started before any command is
     * handled.
     */
    private val service: MessageRepository by inject()

    private suspend fun provideCallTasks(
        parameters: ChatParameters,
        messages: List<Message>,
    ) = buildMap {
        // A null data result becomes an empty list, which yields an empty map rather than a
        // failure.
        val calls: List<Call> = service.calls(parameters, messages, true).data ?: emptyList()
        // Messages with no matching call are left out of the map. Each message scans the whole
        // call list, so the cost grows with messages times calls.
        messages.forEach { message ->
            calls.find { it.id == message.linkedId }?.let { call ->
                put(message.id, CallItem(call))
            }
        }
    }

    private suspend fun provideEmailTasks(
        parameters: ChatParameters,
        messages: List<Message>,
    ) = buildMap {
        val emails: List<EmailPreview> = service.emails(parameters, messages, true).data ?: emptyList()
        messages.forEach { message ->
            emails.find {
                it.id == message.linkedId
            }?.let { email ->
                put(message.id, EmailPreviewItem(email))
            }
        }
    }

    /**
     * Only CallItem and EmailPreviewItem produce actions; any other item shows nothing.
     */
    private suspend fun dispatchTaskCommand(command: ReportCommand) {
        val item = command.item
        when {
            item is CallItem -> {
                command.showActions(buildList {
                    val call = item.call
                    // The title reflects whether the call was missed. A null phone number is
                    // passed on as an empty string.
                    add(
                        ActionItem(
                            iconRes = R.drawable.ic_call,
                            titleRes = if (call.missed) R.string.missed_call else R.string.call,
                            action = DeeplinkAction(PhoneParcel(call.phoneNumber ?: "")),
                        ),
                    )
                    // recorded is nullable, and only true adds the recording action, so a null or
                    // false value leaves a single action.
                    if (call.recorded == true) {
                        add(
                            ActionItem(
                                iconRes = R.drawable.ic_recording,
                                titleRes = R.string.recording,
                                action = DeeplinkAction(CallIdParcel(call.id)),
                            ),
                        )
                    }
                })
            }

            item is EmailPreviewItem -> {
                command.showActions(listOf(
                    ActionItem(
                        iconRes = R.drawable.ic_email,
                        titleRes = R.string.email,
                        action = DeeplinkAction(LongKeyParcel(item.emailPreview.id)),
                    ),
                ))
            }
        }
    }

    override suspend fun handle(command: ActionCommand) {
        when (command) {
            is MessageCommand -> {
                when (command.kind) {
                    // Completing the deferred hands the map back to whoever is waiting on it.
                    MessageKind.CALL -> command.toDeferred().complete(provideCallTasks(command.parameters, command.messages))
                    MessageKind.EMAIL -> command.toDeferred().complete(provideEmailTasks(command.parameters, command.messages))
                    else -> {}
                }
            }
            is NotificationCommand -> {
                // Only the first email item with the event's emailId is updated. If its read is
                // null, nothing is emitted.
                when (val event = command.event) {
                    is EmailUpdatedEvent -> command.items
                        .filterIsInstance<EmailPreviewItem>()
                        .find { it.emailPreview.id == event.emailId }
                        ?.read?.emit(event.read)
                    else -> {}
                }
            }
            is ReportCommand -> dispatchTaskCommand(command)
        }
    }

    /**
     * Returns true for a MessageCommand or ReportCommand only when its kind is CALL or EMAIL. A
     * NotificationCommand qualifies only when its event is an EmailUpdatedEvent.
     */
    override fun canHandle(command: ActionCommand) =
        (command is MessageCommand &&
            (command.kind == MessageKind.CALL ||
                command.kind == MessageKind.EMAIL)) ||
            (command is NotificationCommand &&
                command.event is EmailUpdatedEvent) ||
            (command is ReportCommand &&
                (command.kind == MessageKind.CALL ||
                    command.kind == MessageKind.EMAIL))
}
