/*
 * Supplies a paged list of users for one tag, shown as decorated list items. fetchRemote takes the
 * id of the last UserItem already in the list as a cursor and asks the user repository for the
 * next batch. mapToItems then fetches owner and manager ids for trackableId and builds items from
 * them, the online provider and the current user's id. processEvent queues a re-render for chat
 * events on the same trackableId. Collaborators come from Koin; currentUserId is resolved once
 * while constructing, so Koin must already be started.
 */
package app.garsator

import app.chat2.ChatRepository
import app.config.AppSettings
import app.di2.tokenId
import app.items2.UserItem
import app.items3.DecoratedItem
import app.repository2.SimpleDataSource
import app.user.UserRepository
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.NotificationEvent
import com.belbero.model.user.User
import kotlinx.coroutines.Job
import org.koin.core.component.inject
import com.belbero.networking.LoadResult

class UserGarsaTorDataSource(
    private val trackableId: Long,
    private val tagId: Long,
    parentJob: Job
) : SimpleDataSource<User>(
    loadOnStart = true,
    observeNotifications = true,
    parentJob = parentJob
) {

    private val tagRepository: UserRepository by inject()

    private val memberRepository: ChatRepository by inject()

    private val onlineProvider: OnlineProvider by inject()

    private val accountSettings: AppSettings by inject()

    private val currentUserId: Long = accountSettings.settingsService.tokenId()

    /** Runs [block] as one of this source's list operations, after those already queued. */
    private fun launchScoped(block: suspend ItemScope<DecoratedItem<*>>.() -> Unit) = operation(block = block)

    override suspend fun mapToItems(items: List<User>): List<DecoratedItem<*>> {
        // Looked up on every mapping, so owner and manager markers follow the repository's current
        // state.
        val (ownerId, managerIds) = memberRepository.getOwnerAndManagerIds(trackableId)

        return UserItem.createItems(
            users = items,
            onlineProvider = onlineProvider,
            currentUserId = currentUserId,
            ownerId = ownerId,
            managerIds = managerIds
        )
    }

    override suspend fun fetchRemote(items: List<DecoratedItem<*>>): LoadResult<List<User>> {
        // Page after the last user already in the list
        val lastUserId = items.lastOrNull { it is UserItem }
            ?.let {
                (it as UserItem).user?.id
            }
        // lastUserId is null when no UserItem exists yet, such as on the first load, or when that
        // item's user is null.
        return tagRepository.fetchByTagId(tagId, threshold, lastUserId)
    }

    override suspend fun processEvent(
        event: NotificationEvent,
        items: List<DecoratedItem<*>>
    ): Boolean {

        when (event) {
            is ChatEvent -> {
                // Chat events for other trackables fall through and return false.
                if (event.trackable.id == trackableId) {
                    launchScoped {
                        render(this)
                    }

                    return true
                }
            }
            else -> Unit
        }

        return false
    }
}
