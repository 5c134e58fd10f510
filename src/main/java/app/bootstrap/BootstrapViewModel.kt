/*
 * Gathers what a startup screen needs: the bootstrap payload, Play update info fetched with a time
 * limit, whether credentials are stored, and a minimum version code from a config store, plus a
 * logout call. All dependencies come from Koin injection. The only state the methods share is the
 * lazily built update manager.
 */
package app.bootstrap

import android.content.Context
import app.ui3.BackAction
import app.ui3.CloseAction
import app.companies.ProfileRepository
import app.config.AppSettings
import app.messaging.PreferenceStore
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.BootstrapRepository
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.networking.LoadResult
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.inject
import kotlin.coroutines.resume

class BootstrapViewModel: TaggedCoroutineHost() {

    private val bootstrapRepository: BootstrapRepository by inject()
    private val accountRepository: ProfileRepository by inject()
    private val appContext: Context by inject()
    private val preferences: AppSettings by inject()
    private val remoteConfig: PreferenceStore by inject()

    /**
     * Built on first access, so the Play update manager is only created once checkUpdate or
     * another caller reads it.
     */
    val updateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(appContext) }

    suspend fun fetchBootstrap(): LoadResult<Bootstrap> {
        return bootstrapRepository.fetchBootstrap()
    }

    // Resumes with null when the update check fails
    suspend fun checkUpdate(): AppUpdateInfo? {
        // 2 * 1000L is a 2000 ms limit. If neither callback fires in time, this returns null.
        return withTimeoutOrNull(2 * 1000L) {
            // The timeout can cancel this coroutine before a listener fires, so each listener
            // resumes only while the continuation is still active.
            suspendCancellableCoroutine { continuation ->
                updateManager.appUpdateInfo.addOnSuccessListener { updateInfo ->
                    if (continuation.isActive) {
                        continuation.resume(updateInfo)
                    }
                }.addOnFailureListener {
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        }
    }

    // A stored token id of -1 means there are no credentials
    suspend fun hasCredentials(): Boolean {
        return preferences.settingsService.readCurrent().id != -1L
    }

    suspend fun logout(): RequestResult {
        // A true result from the repository's logout maps to CloseAction, and false maps to
        // BackAction.
        return if (accountRepository.logout()) CloseAction else BackAction
    }

    suspend fun getMinVersionCode(): Long {
        // When the config store has no value for this key, -1 is returned instead.
        return remoteConfig.getLong("android_min_version_code") ?: -1L
    }

    companion object
}
