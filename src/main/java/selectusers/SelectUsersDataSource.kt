package selectusers

import android.content.Context
import app.chat2.ChatRepository
import app.di2.IdTokenStore
import app.di2.tokenId
import app.items3.DecoratedItem
import app.items3.Decorations
import app.repository2.CustomTagRepository
import app.user.UserRepository
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.User
import com.belbero.model.user.select.AmountMode
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectionMode
import com.belbero.model.user.select.SelectionParameters
import com.belbero.model.user.select.UserGroup
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import org.koin.core.component.inject
import ui.select.SelectionStore

/**
 * The users of the parameters' user group, led by the group tags when the parameters give initial
 * tags (a null initialTags means groups cannot be picked). In ADD mode the initial users and tags
 * are already there and are left out; in SELECT mode the initial users start selected.
 */
class SelectUsersDataSource(
    private val parameters: SelectionParameters,
    parentJob: Job,
) : SelectionStore<SelectableUser>(parentJob) {

    private val context: Context by inject()
    private val userRepository: UserRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val tagRepository: CustomTagRepository by inject()
    private val session: IdTokenStore by inject()

    override val isMultiSelect: Boolean = parameters.amountMode != AmountMode.SINGLE

    init {
        // Only cached users can be shown as chips at once; others get selected when picked again.
        if (parameters.selectionMode == SelectionMode.SELECT) {
            selectedModels.value = userRepository.getCachedUsers(parameters.initialUsers)
                .map { SelectableUser.User(it) }.toSet()
        }
    }

    override suspend fun mapToItems(items: List<SelectableUser>): List<DecoratedItem<*>> {
        val query = query.value.takeIf { it.isNotBlank() }
        val selected = selectedModels.value
        return items.map { model ->
            SelectUserItem(model, isMultiSelect, Decorations(divider = true), query, context)
                .apply { isSelected = model in selected }
        }
    }

    /**
     * Friends are paged by the server (cursor = the last user loaded) and searched there;
     * employees and chat members come in one page and are searched here.
     */
    override suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<SelectableUser>> {
        val query = query.value.takeIf { it.isNotBlank() }
        val firstPage = list.isEmpty()
        val lastUserId = list.mapNotNull { ((it as? SelectUserItem)?.model as? SelectableUser.User)?.id() }.lastOrNull()

        val groups = if (firstPage && parameters.initialTags != null) {
            val excludedTags = if (parameters.selectionMode == SelectionMode.ADD) parameters.initialTags.orEmpty() else emptyList()
            when (val result = tagRepository.tagsByExcludedIds(null, TagPropertyId.GroupTags, excludedTags, query, ONE_PAGE_LIMIT)) {
                is LoadResult.Success -> result.payload
                is LoadResult.Failure -> return failure(result)
                is LoadResult.Loading -> emptyList()
            }
        } else emptyList()

        val usersResult: LoadResult<List<User>> = when (val group = parameters.userGroup) {
            UserGroup.Friends -> userRepository.friends(lastUserId, query, threshold)
            UserGroup.Employees ->
                if (firstPage) userRepository.employees(ONE_PAGE_LIMIT).filterBy(query)
                else LoadResult.Success(emptyList())
            is UserGroup.ChatMembers ->
                if (firstPage) when (val result = chatRepository.fetchChatMembersWithTags(group.chatId)) {
                    is LoadResult.Success -> LoadResult.Success(result.payload.members).filterBy(query)
                    is LoadResult.Failure -> failure(result)
                    is LoadResult.Loading -> LoadResult.Loading(result.data?.members)
                }
                else LoadResult.Success(emptyList())
        }
        if (usersResult !is LoadResult.Success) return failureOrLoading(usersResult)

        val selfId = session.tokenId()
        val excludedUsers = if (parameters.selectionMode == SelectionMode.ADD) parameters.initialUsers else emptyList()
        val users = usersResult.payload.filter { user ->
            (parameters.includeSelf || user.id != selfId) && user.id !in excludedUsers
        }
        return LoadResult.Success(
            groups.map { SelectableUser.Group(it) } + users.map { SelectableUser.User(it) }
        )
    }

    /**
     * Keeps the users whose name or e-mail holds [query]; a null query keeps all.
     */
    private fun LoadResult<List<User>>.filterBy(query: String?): LoadResult<List<User>> {
        if (this !is LoadResult.Success || query == null) return this
        return LoadResult.Success(payload.filter { user ->
            user.displayName().contains(query, ignoreCase = true) ||
                user.email.orEmpty().contains(query, ignoreCase = true)
        }, code, message)
    }

    private fun <T> failure(result: LoadResult.Failure<*>): LoadResult<T> =
        LoadResult.Failure(result.error, null, result.apiErrors, result.code, result.message)

    private fun <T> failureOrLoading(result: LoadResult<*>): LoadResult<T> = when (result) {
        is LoadResult.Failure -> failure(result)
        else -> LoadResult.Loading(null)
    }

    private companion object {
        /**
         * Lists that are not paged (group tags, employees) are asked for this many at once.
         */
        const val ONE_PAGE_LIMIT = 300
    }
}
