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

class UserGarsaTorDataSource(
    private val trackableId: Long,
    private val tagId: Long,
    parentJob: Job
) : SimpleDataSource(
    loadOnStart = true,
    parentJob = parentJob
) {

    private val tagRepository: UserRepository by inject()

    private val memberRepository: ChatRepository by inject()

    private val onlineProvider: OnlineProvider by inject()

    private val accountSettings: AppSettings by inject()

    /**
     * Read once at construction, so a later token change is not reflected here.
     */
    private val currentUserId: Long = accountSettings.settingsService.tokenId()

    override suspend fun mapToItems(items: List<DecoratedItem<*>>): List<DecoratedItem<*>> {
        // Owner and manager ids are fetched on every mapping, so roles follow the trackable's
        // current values.
        val (ownerId, managerIds) = memberRepository.getOwnerAndManagerIds(trackableId)

        return UserItem.createItems(
            users = items,
            onlineProvider = onlineProvider,
            currentUserId = currentUserId,
            ownerId = ownerId,
            managerIds = managerIds
        )
    }

    override suspend fun fetchRemote(items: List<DecoratedItem<*>>): List<User> {
        // Page after the last user already in the list
        val lastUserId = items.lastOrNull { it is UserItem }
            ?.let {
                (it as UserItem).user?.id
            }
        return tagRepository.fetchByTagId(tagId, threshold, lastUserId)
    }

    override suspend fun processEvent(
        event: NotificationEvent,
        items: List<DecoratedItem<*>>
    ): Boolean {

        when (event) {
            is ChatEvent -> {
                if (event.trackable.id == trackableId) {
                    // Render runs in a launched coroutine, so this returns before rendering
                    // finishes.
                    launchScoped {
                        render(this)
                    }

                    return true
                }
            }
        }

        return false
    }
}
