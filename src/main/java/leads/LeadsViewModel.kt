/*
 * Loads the addon list once in the background and derives the email and calls addon settings URLs
 * from it, so both lookups share one repository call. It also exposes a flow from the theme
 * repository and an admin role check. It opens links after passing them through the link
 * repository, and turns a thread request into a navigation result.
 */
package leads

import android.content.Context
import android.net.Uri
import app.chat2.ThreadRepository
import app.config.AppSettings
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.parcel.EntityLink
import app.repository2.AddonRepository
import app.repository2.BootstrapRepository
import app.ui3.BackAction
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import app.ui4.openInCustomTab
import com.belbero.model.Role
import com.belbero.networking.LoadResult
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class LeadsViewModel : TaggedCoroutineHost() {

    private val session: AppSettings by inject()

    private val addonRepository: AddonRepository by inject()

    private val linkRepository: BootstrapRepository by inject()

    private val threadRepository: ThreadRepository by inject()

    /**
     * A missing payload becomes an empty list, so the URL lookups finish with null instead of
     * failing.
     */
    private val addons = scope.async {
        addonRepository.addons().data ?: emptyList()
    }

    val emailAddonSettingsUrl = scope.async {
        addons.await().firstOrNull { it.key == "email" }?.settingsUrl
    }

    val callsAddonSettingsUrl = scope.async {
        addons.await().firstOrNull { it.key == "calls" }?.settingsUrl
    }

    internal val state = session.themeRepository.getCallsOrEmailsFlow()

    var pageIndex = 0

    fun isAdmin(): Boolean {
        return session.profile.role == Role.ADMIN
    }

    fun openLink(context: Context, link: Uri) {
        scope.launch {
            val rebuiltUri = linkRepository.rebuildLinkIfNeeded(link)
            rebuiltUri.openInCustomTab(context)
        }
    }

    suspend fun openThread(id: Long, chatId: Long, threadId: Long): RequestResult {
        // Both ids must be positive to reuse them; chatId 5 with threadId 0 still creates a thread
        // from id.
        return if (chatId > 0 && threadId > 0) {
            DeeplinkAction(EntityLink(chatId, threadId))
        } else {
            // Success deeplinks to the new thread, failure shows its message, and any other result
            // goes back.
            when (val result = threadRepository.createThread(id)) {
                is LoadResult.Success -> DeeplinkAction(EntityLink(result.payload.chatId, result.payload.id))
                is LoadResult.Failure -> ToastMessage(text = result.message)
                else -> BackAction
            }
        }
    }
}
