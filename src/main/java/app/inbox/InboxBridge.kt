/*
 * Serves inbox-related bridge commands: canHandle picks the accepted ones, and handle branches on
 * their type using the lazily injected inbox and client repositories. Deferred commands complete
 * with an inbox id or an IllegalArgumentException. Message commands complete with a map from
 * message id to a MessengerEventTask that pairs each message with its external message and active
 * channel. Item-matching commands fill each task's contact state, report commands gain link
 * sheets, and external-message socket updates evict the stored message.
 */
package app.inbox

import app.bridge.ActionCommand
import app.bridge.BridgeHandler
import app.event.ItemExtras
import app.event.EventItemsMatcher
import app.command.MessageCommand
import app.command.ReportCommand
import events.MessengerEvent
import app.inbox.view.sheetActionFactory
import messenger2.MessengerEventTask
import app.sync.LongDeferredCopy
import app.sync.LongDeferredHolder
import app.inbox3.InboxRepository
import client.repository.ClientRepository
import co.quateto.core.model.EventKey
import co.quateto.core.model.ExternalMessageEvent
import co.quateto.core.model.command.HandleSocketEvent
import com.belbero.model.chat.ChatParameters
import com.belbero.model.inbox.ExternalMessage
import com.belbero.model.message.Message
import dialog.BinderHolder
import kotlinx.coroutines.flow.flowOf
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class InboxBridge : BridgeHandler, KoinComponent {

    private val inboxService: Lazy<InboxRepository> = inject()

    private val chatRepository: Lazy<ClientRepository> = inject()

    /**
     * Takes a shortcut for one placeholder message; otherwise it looks up external messages and
     * active channels for the whole list.
     */
    private suspend fun loadExternalMessages(
        parameters: ChatParameters,
        messages: List<Message>
    ): Map<Long, ItemExtras> =
        HashMap<Long, ItemExtras>().apply {
            // The shortcut applies only to a RequestChat holding exactly one message; any other
            // case goes to the full lookup.
            if (parameters is ChatParameters.RequestChat && messages.size == 1) {
                val message = messages.first()

                // A single unsent or unlinked message gets an empty external message without loading
                if (message.id == -1L || (message.linkedId != null && message.linkedId == 0L)) {
                    val clientId = (parameters as? ChatParameters.ClientActivity)?.clientId
                    val inboxContactId = inboxService.value.contactByChatId(message.chatId)?.id

                    val externalMessage =
                        ExternalMessage.empty(inboxContactId ?: -1, clientId)

                    put(
                        message.id,
                        MessengerEventTask(
                            message = message,
                            externalMessage = externalMessage,
                            channel = null,
                            muted = false
                        )
                    )

                    // return@apply leaves only the apply block, so this single entry is returned
                    // and nothing else is fetched.
                    return@apply
                }
            }

            val externalMessagesResponse =
                inboxService.value.externalMessagesFor(parameters, messages, true)
            // A response without data counts as an empty list, so every message then falls back to
            // an empty external message.
            val externalMessages = externalMessagesResponse.data ?: emptyList()

            val activeChannels =
                (inboxService.value.inboxChannels().data ?: emptyList()).filter { it.active }

            // Messages with a null linkedId never match and get an empty external message tied to
            // their chat's contact, or to -1.
            messages.forEach { message ->
                val externalMessage = externalMessages.find { externalMessage ->
                    message.linkedId != null && externalMessage.id == message.linkedId
                } ?: run {
                    val inboxContactId = inboxService.value.contactByChatId(message.chatId)?.id
                    ExternalMessage.empty(inboxContactId ?: -1, null)
                }

                // first is the active channel matching the external message's channel id, or null;
                // second, passed as muted, is true when more than one active channel shares its
                // kind. Example: with active A and B of one kind and C of another, A gives (A,
                // true) and C gives (C, false).
                val channel = activeChannels.find { it.id == externalMessage.inboxChannelId }.let {
                    it to (activeChannels.filter { channel ->
                        channel.kind == it?.kind
                    }.size > 1)
                }

                val task = MessengerEventTask(
                    message = message,
                    externalMessage = externalMessage,
                    channel = channel.first,
                    muted = channel.second
                )

                put(message.id, task)
            }
        }

    /**
     * One batched lookup for all tasks, then each task's contactState gets its matching contact,
     * or null.
     */
    private suspend fun loadInternals(
        messages: List<MessengerEventTask>
    ) {
        val ids = messages.map { it.externalMessage.inboxContactId }

        if (ids.isEmpty()) return

        val contactsResponse = inboxService.value.contactsByIds(ids)
        val contacts = contactsResponse.data ?: emptyList()

        messages.forEach { message ->
            message.contactState.emit(contacts.find { it.id == message.externalMessage.inboxContactId })
        }
    }

    override suspend fun handle(command: ActionCommand) {
        when (command) {
            is LongDeferredCopy -> {
                // Treats value as a contact id and completes with the first matching contact's
                // relevantInboxId; no match completes the deferred exceptionally.
                val contactsResponse =
                    inboxService.value.contactsByIds(listOf(command.value))
                val contacts = contactsResponse.data ?: emptyList()

                if (contacts.isEmpty()) {
                    command.toDeferred().completeExceptionally(IllegalArgumentException())
                    return
                } else
                    command.toDeferred().complete(contacts.first().relevantInboxId)
            }

            is LongDeferredHolder -> {
                // Same pattern for a client id: completes with the client's inboxId, or
                // exceptionally when no client data comes back.
                val response = chatRepository.value.getById(command.value)
                val client = response.data

                if (client == null) {
                    command.toDeferred().completeExceptionally(IllegalArgumentException())
                    return
                } else
                    command.toDeferred().complete(client.inboxId)
            }

            is EventItemsMatcher -> {
                val messageCommands = command.items.filterIsInstance<MessengerEventTask>()

                loadInternals(messageCommands)
            }

            is MessageCommand -> {
                val deferred = command.toDeferred()
                val external = loadExternalMessages(command.parameters, command.messages)

                deferred.complete(external)
            }

            is ReportCommand -> {
                val extras = command.item

                if (extras is MessengerEvent) {
                    val sheets = mutableListOf<BinderHolder>()

                    // Up to two sheet actions, contact link first and then participant link, both
                    // using the same icon.
                    extras.contactLink()?.let { sheet ->
                        BinderHolder(sheetActionFactory(MessageIcons.messageInstagram, flowOf(sheet)))
                            .also { sheets += it }
                    }
                    extras.participantLink()?.let { sheet ->
                        BinderHolder(sheetActionFactory(MessageIcons.messageInstagram, flowOf(sheet)))
                            .also { sheets += it }
                    }

                    if (sheets.isNotEmpty())
                        command.submit(sheets)
                }
            }

            is HandleSocketEvent -> {
                if (command.event.key == EventKey.EXTERNAL_MESSAGE_UPDATED) {
                    val event = command.event as ExternalMessageEvent

                    inboxService.value.evictMessage(event.externalId)
                }
            }
        }
    }

    /**
     * Because && binds tighter than ||, each kind or key check applies only to its own command
     * type; the first three types are accepted unconditionally.
     */
    override fun canHandle(command: ActionCommand): Boolean =
        command is LongDeferredCopy || command is LongDeferredHolder || command is EventItemsMatcher ||
                command is ReportCommand && command.kind.isExternalMessage() ||
                command is MessageCommand && command.kind.isExternalMessage() ||
                command is HandleSocketEvent && command.event.key == EventKey.EXTERNAL_MESSAGE_UPDATED
}
