/*
 * Handles account actions against the backend and local stores: ending a session, resending a
 * confirmation, uploading an avatar and editing the profile. Its dependencies are resolved lazily
 * through Koin. Network calls go through suspendRequest, which yields a LoadResult. On success,
 * the avatar and profile paths write the server's answer into userStore so local user data follows
 * the server. Logout runs on the IO dispatcher, reads the identity and device token first, then
 * clears local state in a fixed sequence.
 */
package app.companies

import android.content.Context
import android.net.Uri
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.chats.converter.DatabaseTransactions
import app.config.AppSettings
import app.datastore.DataStoreRegistry
import app.di2.IdTokenStore
import app.di2.tokenId
import app.files.FileStorage
import app.messaging.TokenService
import app.route.SocketClient
import app.user.UserRepository
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.request.UserRequestBody
import co.quateto.core.repository.profile.LogoutWorker
import com.belbero.model.AvatarColor
import com.belbero.model.GlideImage
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import java.io.File

class ProfileRepository : KoinComponent {
    private val preferences: AppSettings by inject()
    private val apiService: ApiV3Service by inject()
    private val userStore: UserRepository by inject()
    private val dataSource: HttpClient by inject()
    private val appContext: Context by inject()
    private val tokenStore: IdTokenStore by inject()
    private val notificationSettings: TokenService by inject()
    private val analytics: DatabaseTransactions by inject()
    private val profileCache: DataStoreRegistry by inject()
    private val featureFlags: SocketClient by inject()

    /**
     * Returns the value of the settings service's tokenId(); updateAvatar passes it as the first
     * argument to updateUserImage.
     */
    fun getSessionTimeoutMillis(): Long {
        return preferences.settingsService.tokenId()
    }

    /**
     * Schedules the server device-token deregistration, disables and syncs the device token,
     * clears stored profile data, closes [analytics], removes stored files, ends the analytics
     * session and, if given, stores [token].
     *
     * Returns false if any step fails.
     */
    suspend fun logout(token: IdToken? = null): Boolean {
        // Any Throwable from a step is logged and turned into false; steps already completed are
        // not undone.
        return try {
            withContext(Dispatchers.IO) {
                val idToken = tokenStore.readCurrent()
                // Read the device token before it is disabled below.
                val deviceToken = notificationSettings.fetchToken()
                // Deregistration is queued only when the device token is non-null and non-empty
                // and the id token is non-empty; otherwise the local clearing below still runs.
                if (
                    !deviceToken.isNullOrEmpty() &&
                    idToken.token.isNotEmpty()
                ) {
                    // The push token, id token and user id are handed over as values, so the
                    // worker does not read tokenStore, which the last step may overwrite.
                    LogoutWorker.enqueue(
                        context = appContext,
                        pushToken = deviceToken,
                        token = idToken.token,
                        userId = idToken.id
                    )
                }

                // Disabling comes before syncToken, so the sync runs with notifications already
                // off.
                notificationSettings.setEnabled(false)
                notificationSettings.syncToken()
                profileCache.clear()
                analytics.closeQuietly()
                FileStorage.removeAllFiles()
                AnalyticsTracker.track(AnalyticsEvent.SESSION_END)
                AnalyticsTracker.flush()
                // A passed token replaces the stored one only after all clearing has finished;
                // with null, the store keeps its current data.
                token?.let { tokenStore.updateData(it) }
                true
            }
        } catch (e: Throwable) {
            Timber.d(e)
            false
        }
    }

    suspend fun resendConfirmation(): LoadResult<Unit> =
        suspendRequest {
            // Posts with no body, and suspendRequest wraps the reply into a LoadResult<Unit>.
            dataSource.post("profile/resend_confirmation")
        }

    suspend fun updateAvatar(uri: Uri): LoadResult<GlideImage> {
        // The user is fetched before the upload to supply the avatar letters and colour; a null
        // user gives "?" and AvatarColor.DEFAULT.
        val currentUser = userStore.refreshUsers()

        return suspendRequest(
            {
                // uri.path is read as a local file path, so the Uri must point to a file on disk;
                // the part is sent under the form field "image" with the file's own name.
                val file = File(uri.path)
                val requestFile = file.asRequestBody("image/*".toMediaType())
                val body = MultipartBody.Part.createFormData("image", file.name, requestFile)

                // The image string from the response becomes the url of the returned GlideImage.
                with(apiService.changeAvatar(body).image) {
                    GlideImage(
                        url = this,
                        letters = currentUser?.avatarLetters ?: "?",
                        avatarColor = currentUser?.avatarColor ?: AvatarColor.DEFAULT
                    )
                }
            }
        ) {
            // The stored user image changes only on success, keyed by getSessionTimeoutMillis()
            // and the new URL.
            onSuccess {
                userStore.updateUserImage(getSessionTimeoutMillis(), it.payload.url)
            }
        }
    }

    /**
     * Sends the edit and, on success, saves the returned User locally, so local data matches what
     * the server accepted.
     */
    suspend fun updateProfile(body: UserRequestBody): LoadResult<User> {
        return suspendRequest(
            {
                apiService.editProfile(body)
            }
        ) {
            onSuccess {
                userStore.saveUser(it.payload)
            }
        }
    }
}
