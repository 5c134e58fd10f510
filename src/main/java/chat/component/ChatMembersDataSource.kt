/*
 * Builds and keeps current the list shown for one chat's members: an action button row, then group
 * tag rows, then user rows. loadItems fills the shared groupTags and members lists from the local
 * store and then from the network, rendering after each step. Socket events for this chat add or
 * remove entries and render again. Every change runs inside an operation or loadOperation block
 * that passes its ItemScope to render. Render waits for the one-time chat fetch, then compares
 * against the current items to pick an insert, a no-op, a clear or a replace.
 */
package chat.component

import app.chat2.ChatRepository
import app.config.AppSettings
import app.deals.list.ActionButtonItem
import app.feed.item.TagGroupItem
import co.quateto.gap.R
import app.items2.UserItem
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.route.SocketClient
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.GroupTagEvent
import co.quateto.core.model.MemberEvent
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

class ChatMembersDataSource(
    private val chatId: Long,
    parentJob: Job,
) : ListDataSource<DecoratedItem<*>>(job = parentJob) {

    private val chatRepository by inject<ChatRepository>()
    private val onlineProvider by inject<OnlineProvider>()
    private val eventBus by inject<SocketClient>()
    private val sessionService by inject<AppSettings>()
    /**
     * Only loadItems sets this, so it stays true until a load returns entries from the database or
     * the network.
     */
    val loading = MutableStateFlow(true)
    private val chat = MutableStateFlow<Chat?>(null)
    /**
     * buildItems joins this job, so no item list is built before the first chat fetch has
     * finished.
     */
    private val chatLoad: Job

    private val groupTags = mutableListOf<Tag>()
    private val members = mutableListOf<User>()

    init {
        chatLoad = listScope.launch {
            // Taken once, from the cache or else the server (a read evicts it). Later changes arrive as `ChatEvent`s.
            chat.value = chatRepository.getChat(chatId).data
        }

        eventBus.listenOn(listScope) { event ->
            operation {
                when {
                    // Events for other chats match no branch and change nothing.
                    event is MemberEvent && event.context.id == chatId -> {
                        when (event.key) {
                            EventKey.MEMBER_INVITE -> members.add(event.trackable)
                            EventKey.MEMBER_KICK, EventKey.MEMBER_KICK_ME,
                            EventKey.MEMBER_LEAVE
                            -> members.removeAll { it.id == event.trackable.id }
                            else -> return@operation
                        }

                        render(operationProducer = this)
                    }

                    event is GroupTagEvent && event.context.id == chatId -> {
                        when (event.key) {
                            EventKey.GROUP_TAG_INVITE -> groupTags.add(event.trackable)
                            EventKey.GROUP_TAG_KICK -> groupTags.removeAll { it.id == event.trackable.id }
                            else -> return@operation
                        }

                        render(operationProducer = this)
                    }

                    event is ChatEvent && event.trackable.id == chatId -> {
						// The member list only depends on the owner, the permissions and the managers
						var rerender = this@ChatMembersDataSource.chat.value?.ownerId != event.trackable.ownerId ||
								this@ChatMembersDataSource.chat.value?.permissions != event.trackable.permissions ||
								this@ChatMembersDataSource.chat.value?.managerIds != event.trackable.managerIds
						// The chat is stored even when rerender is false, so later comparisons and
						// item builds use the newest version. While the first fetch is pending
						// chat.value is null, so the checks usually come out true.
						this@ChatMembersDataSource.chat.value = event.trackable
						if (rerender)
                        	render(operationProducer = this)
                    }
                }
            }
        }
    }

    override fun loadItems(): Job {
        return loadOperation {
            val databaseLoaded = fetchDiscussionMembersFromDatabase()

            if (databaseLoaded) {
                render(operationProducer = this)
            }

            val networkLoaded = fetchDiscussionMembersFromNetwork()

            if (networkLoaded) {
                render(operationProducer = this)
            }

            // For example, an empty database and a network call with null data leave loading true.
            loading.value = !(databaseLoaded || networkLoaded)

            // This predicate ignores both arguments. It is true only when the database gave
            // entries and the network gave none.
            setPredicate { _, _ -> databaseLoaded && !networkLoaded }
        }
    }

    private suspend fun buildItems(): List<DecoratedItem<*>> {
        chatLoad.join()
        // With no chat, no rows are built, so render clears the list or inserts nothing.
        val chat = chat.value ?: return emptyList()
        val profileId = sessionService.profileService.readCurrent().id
        return listOf(
			ActionButtonItem.create(
				R.string.actionText,
				if (chat.permissions?.invite == true) R.string.actionButtonText
				else null
			).topShadow().setTopOffset(8)
        ).plus(groupTags.map { TagGroupItem(it).setBackgroundIncludeOffsets().setLeftOffset(72) })
        .plus(UserItem.createChatItems(members, onlineProvider, chat, profileId))
        .also {
            // The last row, from whichever section it comes, loses its divider and gets a bottom
            // offset of 88 for deal chats or 16 otherwise.
            it.lastOrNull()
                ?.setDivider(false)
                ?.bottomShadowRespectsOffsets()
                ?.setBottomOffset(if (chat.isDeal) 88 else 16)
        }
    }

    private suspend fun fetchDiscussionMembersFromDatabase(): Boolean {
        return chatRepository.getChatMembers(cid = chatId)
            .also {
                // Rows are appended, so the result also counts entries that events added before
                // this ran.
                groupTags.addAll(it.groupTags)
                members.addAll(it.members)
            }
            .run { groupTags.isNotEmpty() || members.isNotEmpty() }
    }

    private suspend fun fetchDiscussionMembersFromNetwork(): Boolean {
        return chatRepository.fetchChatMembersWithTags(chatId = chatId)
            .let { it.data ?: return false }
            .also {
                // Clearing first makes the network result replace the database rows instead of
                // adding to them. A null `data` leaves both lists as they are.
                groupTags.clear()
                members.clear()
                groupTags.addAll(it.groupTags)
                members.addAll(it.members)
            }
            .run { groupTags.isNotEmpty() || members.isNotEmpty() }
    }

    /**
     * Callers run this inside their operation block and pass its scope, so the diff is taken
     * against that scope's items.
     */
    private suspend fun render(operationProducer: ListDataSource.ItemScope<DecoratedItem<*>>) {
        val current = operationProducer.items
        val items = buildItems()
        operationProducer.append(
            operation = when {
                current.isEmpty() -> {
                    // This branch is taken even when items is empty, so an empty first render
                    // inserts nothing.
                    Operation.insert(items, 0)
                }

                // A list equal to the current one appends an empty operation rather than
                // redrawing.
                current == items -> {
                    Operation.empty()
                }

                items.isEmpty() -> {
                    Operation.clear()
                }

                else -> {
                    // For example, 5 current rows and 3 new rows give replaceRange(items, 0, 5),
                    // which swaps the whole list.
                    Operation.replaceRange(items, 0, current.size)
                }
            }
        )
    }
}
