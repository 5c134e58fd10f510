/*
 * Receives bridge commands and routes them by type. For a MessageEvent, the category value selects
 * a typed notification, which the NotificationProvider posts as a chat, inbox or single
 * notification; for a read chat, the provider removes the notification instead. A
 * TokenRegistration passes its token and provider to BootstrapRepository. canHandle accepts
 * exactly those two command types, and handle acts on no other. The repository and provider are
 * resolved from Koin on first use, not at construction.
 */
package app.notifications

import android.content.Context
import app.bridge.ActionCommand
import app.bridge.BridgeHandler
import app.messaging.MessageEvent
import app.messaging.TokenRegistration
import app.notification2.AbandonedDealNotification
import app.notification2.ChatInviteNotification
import app.notification2.ChatMessageNotification
import app.notifications2.InfoNotification
import app.notifications2.PaymentNotification
import app.notifications2.SimpleInfoNotification
import app.notifications3.InboxMessageNotification
import app.notifications3.InboxReminderNotification
import app.notifications4.CallNotification
import app.notifications4.EmailNotification
import app.notifications4.LeadNotification
import app.logging.reportException
import app.repository2.BootstrapRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import co.quateto.task.TaskNotification
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatformTools

@OptIn(KoinInternalApi::class)
class PushCommandHandler(
) : BridgeHandler, KoinComponent {
    /**
     * Resolved from Koin on first use: from the owner's own scope when it is a KoinScopeComponent,
     * otherwise from the root scope.
     */
    private val context: Context by lazy(KoinPlatformTools.defaultLazyMode()) {
        val owner: KoinComponent = this
        (if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope)
            .get(Context::class, null, null)
    }
    /**
     * Resolved the same way as context, and only when the first TokenRegistration arrives.
     */
    private val messagingService: BootstrapRepository by lazy(KoinPlatformTools.defaultLazyMode()) {
        val owner: KoinComponent = this
        (if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope)
            .get(BootstrapRepository::class, null, null)
    }
    /**
     * First resolved inside the try below, so a failed lookup is reported rather than thrown. The
     * lookup happens only once a notification is actually posted or deleted.
     */
    private val dispatcher: NotificationProvider by lazy(KoinPlatformTools.defaultLazyMode()) {
        val owner: KoinComponent = this
        (if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope)
            .get(NotificationProvider::class, null, null)
    }
    /**
     * Only the MessageEvent branch catches exceptions, so an error from registerPushToken
     * propagates to the caller. Some routing examples: NEW_MESSAGE and CHAT_INVITE both go to
     * postChatNotification, BOT_MESSAGE and INFO both build an InfoNotification, and only
     * INBOX_RECEIVED uses postInboxNotification.
     */
    override suspend fun handle(command: ActionCommand) {
        when (command) {
            is MessageEvent -> try {
                // A missing or unknown category falls through to SimpleInfoNotification. When
                // a factory returns null, the push is dropped without posting anything. For
                // CHAT_READ a missing chat_id becomes 0, and a non-numeric one throws and is
                // reported below.
                when (command.data["category"]) {
                    "NEW_MESSAGE" -> ChatMessageNotification.fromData(command.data)?.let { dispatcher.postChatNotification(it) }
                    "CHAT_INVITE" -> ChatInviteNotification.fromData(command.data)?.let { dispatcher.postChatNotification(it) }
                    "INCOMING_CALL" -> CallNotification.fromData(command.data)?.let { dispatcher.postSingleNotification(it) }
                    "EMAIL_RECEIVED" -> EmailNotification.fromData(command.data)?.let { dispatcher.postSingleNotification(it) }
                    "TASK_INFO" -> TaskNotification.fromData(command.data)?.let { dispatcher.postSingleNotification(it) }
                    "PAYMENT_FAILED" -> PaymentNotification.create(command.data)?.let { dispatcher.postSingleNotification(it) }
                    "MISSED_CALL" -> LeadNotification.fromData(command.data)?.let { dispatcher.postSingleNotification(it) }
                    "INBOX_RECEIVED" -> InboxMessageNotification.parse(command.data)
                        ?.let { dispatcher.postInboxNotification(it) }

                    "CHAT_READ" -> dispatcher.deleteChatNotification(command.data["chat_id"]?.toLong() ?: 0L)
                    "INBOX_REMINDER" -> InboxReminderNotification.parse(command.data)?.let { dispatcher.postSingleNotification(it) }
                    "ABANDONED_DEAL" -> AbandonedDealNotification.fromData(command.data)?.let { dispatcher.postSingleNotification(it) }
                    "BOT_MESSAGE",
                    "INFO",
                        -> InfoNotification.create(command.data)?.let { dispatcher.postSingleNotification(it) }

                    else -> SimpleInfoNotification.create(command.data)?.let { dispatcher.postSingleNotification(it) }
                }
            } catch (e: Exception) {
                // Reporting takes the place of rethrowing, so a malformed or failing push ends
                // here and handle returns normally.
                reportException(e)
            }

            is TokenRegistration -> messagingService.registerPushToken(command.token, command.provider)
        }
    }

    /**
     * Must stay in step with the branches of handle. A type accepted here but not matched there
     * would be accepted and then silently ignored.
     */
    override fun canHandle(command: ActionCommand): Boolean {
        return (command is MessageEvent || command is TokenRegistration)
    }

    companion object
}
