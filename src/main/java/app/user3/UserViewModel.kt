/*
 * Supplies the data for one user's profile screen by turning a flow of that user into a list of
 * display items, and also offers a call that opens a discussion chat with the user. Every time the
 * user flow emits, the item list is rebuilt, and the current profile and the user's tags are read
 * again at that point.
 */
package app.user3

import app.chat2.ChatRepository
import app.config.AppFeatures
import app.config.AppSettings
import app.deals.list.TextIconItem
import app.items2.TagGroupItem
import app.items2.UserProfileItem
import app.items3.DecoratedItem
import app.navigation.TaggedCoroutineHost
import app.repository2.CustomTagRepository
import app.ui.TextUtils
import app.user.UserRepository
import app.user.edit.UserEditIds
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.request.ChatData
import co.quateto.core.model.request.ChatRequest
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import org.koin.core.component.inject

internal class UserViewModel(private val userId: Long) : TaggedCoroutineHost() {

    private val profileRepo: UserRepository by inject()
    private val chatApi: ChatRepository by inject()
    private val tagsService: CustomTagRepository by inject()
    private val onlineProvider: OnlineProvider by inject()
    private val settings: AppSettings by inject()

    /**
     * Emissions whose user list is empty are dropped, so nothing reaches subscribers until the
     * user has loaded.
     */
    val userFlow: Flow<User> = profileRepo.byIdsFlow(listOf(userId), showLoader = false)
        .mapNotNull { it.firstOrNull() }

    val contactItems: Flow<List<DecoratedItem<*>>> = userFlow.mapNotNull { user ->
        val supportId = settings.profileService.readCurrent().supportChat?.supportUserId
        val profile = settings.profileService.readCurrent()
        val currentUserId = profile.id

        // Both header buttons are hidden when the viewed user is the support user or the current
        // user; the overflow button is also hidden whenever company features are on.
        val items = listOf(
            UserProfileItem(
                user = user,
                onlineProvider = onlineProvider,
                showOverflow = supportId != userId && currentUserId != userId && !AppFeatures.hasCompany(),
                showOpenChat = supportId != userId && currentUserId != userId
            ),
            user.nickname?.takeIf { it.isNotBlank() }?.let {
                // Each contact row appears only when its value is non-null and not blank.
                TextIconItem(
                    id = ContactKind.NICKNAME,
                    text = it,
                    startIconRes = UserEditIds.nicknameLabel
                ).withSelectable().setLeftOffset(56)
            },
            user.phoneNumber?.takeIf { it.isNotBlank() }?.let {
                TextIconItem(
                    id = ContactKind.PHONE,
                    text = TextUtils.normalizePhone(it),
                    startIconRes = UserEditIds.phoneLabel
                ).withSelectable().setLeftOffset(56)
            },
            user.email?.takeIf { it.isNotBlank() }?.let {
                TextIconItem(
                    id = ContactKind.EMAIL,
                    text = it,
                    startIconRes = UserEditIds.emailLabel
                ).withSelectable().setLeftOffset(56)
            },
            // With company features on, tags are shown only for company 1
            (if (AppFeatures.hasCompany() && profile.companyId != 1L)
                null
            else
                loadUserTags(user).ifEmpty { null }?.let {
                    // An empty tag list turns into null, so no tag group item is added.
                    TagGroupItem(it)
                }),
        ).filterNotNull()

        // Whichever item ends up last loses its divider; with no email and no tags, that is the
        // phone row.
        items.lastOrNull()?.setDivider(false)

        items
    }

    /**
     * These values serve as the ids of the contact rows built above.
     */
    enum class ContactKind {
        NICKNAME, PHONE, EMAIL,
    }

    /**
     * The request carries no name and lists only the viewed user as a member.
     */
    suspend fun createDiscussionChat(): LoadResult<Chat> = chatApi.createChat(
        ChatRequest(
            data = ChatData(
                name = null,
                type = SubTypeChat.DISCUSSION,
                memberIds = listOf(userId)
            )
        )
    )

    /**
     * When the result has no data, this returns an empty list, so the tag group is left out
     * instead of an error surfacing.
     */
    private suspend fun loadUserTags(user: User): List<Tag> = tagsService.tagsByIds(
        TagPropertyId.GroupTags, user.tagsIds()
    ).data ?: emptyList()
}
