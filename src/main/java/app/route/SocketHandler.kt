/*
 * Applies server push notifications to the client's local state. handleSocketEvent runs three
 * steps in order: applyChatEvent updates the chat counters and list through CounterProvider, then
 * a HandleSocketEvent command wrapping the event goes to handleAllMatching, then a type switch
 * writes the event into the matching repository, cache or settings store. The first step's
 * failures are swallowed, but exceptions from the later two reach the caller. All collaborators
 * are injected lazily by Koin, and currentUserId reads the signed-in user's id from the token on
 * each access.
 */
package app.route

import app.bridge.handleAllMatching
import app.calls.CallsRepository
import app.chat2.ChatRepository
import app.chat2.MessageRepository
import app.config.AppSettings
import app.datastore.SimpleDataStore
import app.datastore.hiddenNotes
import app.di2.tokenId
import app.notifications.NotificationProvider
import app.organization.OrganizationRepository
import app.parcel.CurrencyFormatter
import app.repository2.FunnelRepository
import app.repository2.ProductRepository
import app.tasks.TaskRepository
import app.user.UserRepository
import cache.LongKeyCache
import client.repository.ClientRepository
import co.quateto.core.misc.CounterProvider
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.AccountUpdatedEvent
import co.quateto.core.model.AddonUpdatedEvent
import co.quateto.core.model.CallEvent
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.ChatReadEvent
import co.quateto.core.model.ClientEvent
import co.quateto.core.model.CompanySettingsUpdatedEvent
import co.quateto.core.model.CompanyUpdatedEvent
import co.quateto.core.model.DealResponsibleEvent
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EmailUpdatedEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.FunnelUpdatedEvent
import co.quateto.core.model.GroupTagEvent
import co.quateto.core.model.MemberEvent
import co.quateto.core.model.MemberKickMeEvent
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.MessageReadByAllEvent
import co.quateto.core.model.NoteUpdatedEvent
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.OrganizationEvent
import co.quateto.core.model.PhoneEvent
import co.quateto.core.model.ProductEvent
import co.quateto.core.model.ProfileUpdatedEvent
import co.quateto.core.model.PropertiesUpdatedEvent
import co.quateto.core.model.ReactionEvent
import co.quateto.core.model.SchoolEvent
import co.quateto.core.model.StageSortedEvent
import co.quateto.core.model.StageUpdatedEvent
import co.quateto.core.model.TaskEvent
import co.quateto.core.model.UserEvent
import co.quateto.core.model.UserStatusEvent
import co.quateto.core.model.command.HandleSocketEvent
import com.belbero.model.Role
import com.belbero.model.bootstrap.VisibleSections
import com.belbero.model.call.CallDirection
import com.belbero.model.note.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import timber.log.Timber

class SocketHandler : KoinComponent {

    private val accountService: AppSettings by inject()
    private val settingsStore: SimpleDataStore by inject()
    private val emailService: NotificationProvider by inject()
    private val chatView: CounterProvider by inject()
    private val chatService: ChatRepository by inject()
    private val reactionService: MessageRepository by inject()
    private val funnelService: FunnelRepository by inject()
    private val clientService: ClientRepository by inject()
    private val organizationService: OrganizationRepository by inject()
    private val callService: CallsRepository by inject()
    private val taskService: TaskRepository by inject()
    private val userService: UserRepository by inject()
    private val onlineProvider: OnlineProvider by inject()
    private val productService: ProductRepository by inject()

    /**
     * The named<Note>() qualifier selects this particular LongKeyCache binding. The cache is keyed
     * by chat id, as the put in the NoteUpdatedEvent branch shows.
     */
    private val noteRepository: LongKeyCache<Note> by inject(named<Note>())

    /**
     * Returns the chat an event carries: the trackable of a ChatEvent, or the context of a
     * MemberEvent or GroupTagEvent. Every other event type gives null.
     */
    private fun findChat(event: NotificationEvent): Chat? = when (event) {
        is ChatEvent -> event.trackable
        is MemberEvent -> event.context
        is GroupTagEvent -> event.context
        else -> null
    }

    /**
     * A getter rather than a stored value, so a token change is seen on the next access.
     */
    val currentUserId: Long get() = accountService.settingsService.tokenId()

    /**
     * The conditions are tested top to bottom. Chat-removal cases are handled first, and any other
     * event goes on to refresh the chat's entry in CounterProvider.
     */
    private fun applyChatEvent(event: NotificationEvent) {
        when {
            // Only a read by the current user removes the chat from the counter view. Reads by
            // other users fall through to the else branch.
            event is ChatReadEvent && event.userId == currentUserId -> chatView.removeChat(event.chatId)
            event is MessageReadByAllEvent -> chatView.removeChat(event.chatId)
            event is MemberKickMeEvent -> chatView.removeChat(event.chatId)
            // DeleteEvents with keys other than CHAT_DELETE reach the else branch.
            event is DeleteEvent && event.key == EventKey.CHAT_DELETE -> chatView.removeChat(event.entityId)
            else -> {
                // Events that carry no chat end the method here without touching the view.
                val chat = findChat(event) ?: return
                // The funnel is looked up from the chat's deal stage id and handed to the view
                // together with the chat.
                val funnel = funnelService.findFunnelByStageId(chat.dealStageId)
                chatView.onChatUpdated(chat, funnel)
            }
        }
    }

    suspend fun handleSocketEvent(event: NotificationEvent) {
        // runCatching discards any exception, so a failing view update does not stop the cache
        // updates below.
        runCatching { applyChatEvent(event) }

        // Not wrapped, so an exception here propagates to the caller and the type switch below
        // does not run.
        HandleSocketEvent(event).handleAllMatching(getKoin())

        // Event types not listed here change nothing (else branch). The first matching `is` branch
        // wins.
        when (event) {
            is MessageEvent -> {
                when (event.key) {
                    // Only MESSAGE_UPDATED removes the message by id. Other message keys are
                    // ignored.
                    EventKey.MESSAGE_UPDATED -> reactionService.removeMessage(event.payload.messageId)
                    else -> {}
                }
            }

            is ChatEvent -> {
                when (event.key) {
                    // Create and update both store the event's chat. Destroy evicts it by id.
                    EventKey.CHAT_CREATE -> chatService.cacheChat(event.trackable)
                    EventKey.CHAT_UPDATE -> chatService.cacheChat(event.trackable)
                    EventKey.CHAT_DESTROY -> chatService.evictChat(event.trackable.id)
                    else -> {}
                }
            }

            is MemberEvent -> {
                when (event.key) {
                    // Evicting before caching leaves the cache holding the event's copy of the
                    // chat.
                    EventKey.MEMBER_LEAVE -> {
                        chatService.evictChat(event.context.id)
                        chatService.cacheChat(event.context)
                    }

                    EventKey.MEMBER_INVITE -> chatService.cacheChat(event.context)
                    EventKey.MEMBER_KICK -> chatService.cacheChat(event.context)
                    else -> {}
                }
            }

            is MemberKickMeEvent -> {
                chatService.evictChat(event.chatId)
                chatService.evictChat(event.chatId)
            }

            is GroupTagEvent -> {
                when (event.key) {
                    EventKey.GROUP_TAG_INVITE -> chatService.cacheChat(event.context)
                    else -> chatService.cacheChat(event.context)
                }
            }

            is TaskEvent -> {
                when (event.key) {
                    // Only create and update store the task. The count update on the next line
                    // runs for every TaskEvent key.
                    EventKey.TASK_CREATE, EventKey.TASK_UPDATE -> taskService.cacheTask(event.trackable)
                    else -> {}
                }
                chatView.updateTasksCount()
            }

            is ChatReadEvent -> {
                // Another user's read leaves both the cache and the notification untouched.
                if (event.userId == currentUserId) {
                    chatService.evictChat(event.chatId)
                    emailService.deleteChatNotification(event.chatId)
                }
            }

            is MessageReadByAllEvent -> {
                chatService.evictChat(event.chatId)
            }

            is ReactionEvent -> {
                when (event.key) {
                    // Both keys pass the message id, reaction code and user id from the event's
                    // trackable. Keys other than create and destroy are ignored.
                    EventKey.REACTION_CREATE -> reactionService.addReactionLocally(
                        event.trackable.messageId,
                        event.trackable.code,
                        event.trackable.userId
                    )

                    EventKey.REACTION_DESTROY -> reactionService.setReaction(
                        event.trackable.messageId,
                        event.trackable.code,
                        event.trackable.userId
                    )

                    else -> {}
                }
            }

            is DeleteEvent -> {
                when (event.key) {
                    EventKey.TASK_DELETE -> {
                        // A task deletion evicts the task and then recounts, the same as a
                        // TaskEvent does.
                        taskService.evictTask(event.entityId)
                        chatView.updateTasksCount()
                    }

                    EventKey.STAGE_DESTROYED -> funnelService.removeStageFromCache(event.entityId)
                    EventKey.FUNNEL_DESTROYED -> funnelService.evictFunnelFromCache(event.entityId)
                    // A chat deleted this way was already removed from the counter view by
                    // applyChatEvent.
                    EventKey.CHAT_DELETE -> chatService.evictChat(event.entityId)
                    EventKey.CLIENT_DELETE -> clientService.deleteLocalClient(event.entityId)
                    EventKey.PRODUCT_DELETED -> productService.removeById(event.entityId)
                    EventKey.ORGANIZATION_DELETED -> organizationService.removeLocal(event.entityId)
                    else -> {}
                }
            }

            is CallEvent -> {
                // Which event saves a call depends on its direction. For example, an incoming call
                // is saved on CALL_FINISHED or CALL_MISSED, while an outgoing call is ignored then
                // and saved only on CALL_RELEASED if it was not missed. Other call keys save
                // nothing.
                when {
                    event.key == EventKey.CALL_FINISHED || event.key == EventKey.CALL_MISSED ->
                        if (event.trackable.direction == CallDirection.INCOMING) {
                            callService.saveCall(event.trackable)
                        }

                    event.key == EventKey.CALL_RELEASED ->
                        // Outgoing calls that were not missed are saved on release.
                        if (event.trackable.direction == CallDirection.OUTGOING &&
                            !event.trackable.missed
                        ) {
                            callService.saveCall(event.trackable)
                        }
                }
            }

            is ProductEvent -> productService.save(event.trackable)
            is PhoneEvent -> {
                when (event.key) {
                    // The spam flag is stored against the normalized phone number. Other phone
                    // keys are ignored.
                    EventKey.PHONE_UPDATED -> callService.updateSpam(event.trackable.normalizedPhone, event.trackable.spam)
                    else -> {}
                }
            }

            is ClientEvent -> clientService.save(event.trackable)
            is OrganizationEvent -> organizationService.save(event.trackable)
            is PropertiesUpdatedEvent -> accountService.contactRepository
                .replaceEntityProperties(event.trackable.entityType, event.trackable.properties)
            is UserStatusEvent -> when (event.key) {
                // Going online also marks the user active in the user repository. Going offline
                // only clears the online flag.
                EventKey.USER_ONLINE -> {
                    onlineProvider.setOnline(event.userId, true)
                    userService.markUserActive(event.userId)
                }

                EventKey.USER_OFFLINE -> onlineProvider.setOnline(event.userId, false)
                else -> {}
            }

            is UserEvent -> {
                userService.saveUser(event.trackable)
                // The role is copied into the profile only when the updated user is the signed-in
                // user. A null companyRole is stored as Role.USER.
                if (currentUserId == event.trackable.id) {
                    // A failed profile write is logged together with the role and not rethrown.
                    try {
                        accountService.profileService.update {
                            it.copy(role = event.trackable.companyRole ?: Role.USER)
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Could not save new role: ${event.trackable.companyRole}")
                    }
                }
            }

            is NoteUpdatedEvent -> {
                // The note is stored under its chat id.
                noteRepository.put(event.chatId, event.note)
                // The chat id is taken out of the hidden-notes value (other entries are kept), so the
                // changed note shows again.
                settingsStore.hiddenNotes().update { it - event.chatId }
            }

            is EmailUpdatedEvent -> if (event.read) {
                emailService.cancelNotification(event.emailId)
            }

            is CompanyUpdatedEvent -> accountService.accountRepository.update { event.trackable }
            is CompanySettingsUpdatedEvent -> accountService.profileService.update {
                it.copy(companySettings = event.trackable)
            }.also {
                // The formatter's currency is set only after the profile update returns. If the
                // update throws, this line is not reached.
                CurrencyFormatter.setCurrency(event.trackable.currency)
            }

            is AddonUpdatedEvent -> accountService.themeRepository.update(event.trackable)

            is StageUpdatedEvent -> {
                when (event.key) {
                    // A destroyed stage with a context moves the cached chat to the context's
                    // newStageId. A null context skips that move.
                    EventKey.STAGE_DESTROYED -> event.context?.let {
                        chatService.updateCachedChat(event.trackable.id, it.newStageId)
                    }

                    else -> {}
                }
                // The stage is written to the funnel cache for every key, after any chat move.
                funnelService.updateStageInCache(event.trackable)
            }

            is StageSortedEvent -> funnelService.reorderStages(event.trackable)
            is FunnelUpdatedEvent -> funnelService.putFunnelInCache(event.trackable)
            is ProfileUpdatedEvent -> accountService.profileService.update { event.profile }
            is AccountUpdatedEvent -> {
                // The plan is stored first. The account then takes only the receipt's next payment
                // and trial end dates, and its other fields are kept.
                accountService.accountService.update { event.trackable.plan }
                accountService.accountRepository.update {
                    it.copy(
                        nextPaymentAt = event.trackable.receipt.nextPaymentAt,
                        trialEndAt = event.trackable.receipt.trialEndAt
                    )
                }
            }

            is DealResponsibleEvent -> {
                // The responsible user is saved before the chat is cached.
                userService.saveUser(event.user)
                chatService.cacheChat(event.chat)
            }

            is SchoolEvent -> accountService.profileService.update {
                it.copy(
                    visibleSections = VisibleSections(
                        event.key == EventKey.SCHOOL_SHOW
                    )
                )
            }

            else -> {}
        }
    }
}
