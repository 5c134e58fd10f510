package app.user.edit

import android.content.Context
import android.net.Uri
import app.analytics.AnalyticsTracker
import app.attachment.field.AvatarFieldItem
import app.companies.ProfileRepository
import app.config.AppSettings
import app.parcel.GlideHolder
import app.repository2.CompanyRepository
import app.repository2.CustomTagRepository
import app.route.SocketClient
import app.ui3.ToastMessage
import app.ui4.copyToLocal
import app.user.UserRepository
import app.user.session.UserSessionMapper
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.UserEvent
import co.quateto.state.LoadState
import com.belbero.model.bootstrap.Profile
import com.belbero.model.company.Company
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import com.belbero.repository.login.LoginRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UserEditViewModel(
    val actionChannel: Channel<UserEditAction>,
    val profile: Deferred<Profile>,
    private val scope: CoroutineScope,
) : KoinComponent {


    private val context by inject<Context>()
    val permission by inject<SocketClient>()
    private val tagService by inject<CompanyRepository>()
    private val tagRepository by inject<CustomTagRepository>()
    private val loginRepository by inject<LoginRepository>()
    private val userRepository by inject<UserRepository>()
    private val profileRepository by inject<ProfileRepository>()
    private val profileService by inject<AppSettings>()
    fun changeAvatar(avatarFieldItem: AvatarFieldItem, uri: Uri) {
        scope.launch {
            // A null copy ends the coroutine before any load state is set or any toast is sent.
            val imageUri = uri.copyToLocal(context) ?: return@launch

            avatarFieldItem.loadState.setValue(LoadState.LOADING)

            when (val result = profileRepository.updateAvatar(imageUri)) {
                is LoadResult.Success -> {
                    // Refresh the user and re-identify the session with the new avatar
                    scope.launch(Dispatchers.IO) {
                        // If the refresh yields null, the avatar still counts as changed and only
                        // the identify call is skipped.
                        val user = userRepository.refreshUsers() ?: return@launch

                        val profile = profileService.profile
                        val company = profileService.value.readCurrent() as Company
                        AnalyticsTracker.identify(UserSessionMapper.toSessionInfo(user, profile, company))
                    }

                    // This runs without waiting for the refresh launched above, so SUCCESS can
                    // appear before the session is re-identified.
                    avatarFieldItem.loadState.setValue(LoadState.SUCCESS)
                    // Preloading the returned URL puts the new image in Glide's cache before it is
                    // shown.
                    GlideHolder.glide.load(result.payload.url).preload()
                }
                else -> {
                    actionChannel.send(ToastMessage(ToastStrings.avatarChangeFailed))
                    avatarFieldItem.loadState.setValue(LoadState.ERROR)
                }
            }
        }
    }
    private suspend fun loadGroupTags(tagIds: List<Long>): List<Tag> {
        // Null data becomes an empty list, so a failed lookup looks the same as a group with no
        // tags.
        return tagService.tagsByIds(TagPropertyId.GroupTags, tagIds).data ?: emptyList()
    }
    // Completes the result once the current user's e-mail is confirmed
    private suspend fun confirmationEventHandler(event: NotificationEvent, result: CompletableDeferred<Boolean>) {

        if (event is UserEvent) {

            val user = event.trackable
            val userId = user.id

            // This suspends until the profile is available.
            if (userId == profile.await().id) {
                // Events that fail this check leave the result incomplete, so the waiter keeps
                // waiting. A repeated match is harmless because complete only takes effect once.
                if (user.email != null && user.confirmed) {
                    result.complete(true)
                }
            }
        }
    }
}
