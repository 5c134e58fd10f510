/*
 * Exposes Firebase Remote Config as a suspending preference store. Construction launches an IO
 * coroutine that applies defaults and then runs fetch-and-activate. Every getter waits on a
 * deferred that completes only after both steps have finished.
 */
package app.autofill

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.messaging.PreferenceStore

internal class FirebaseRemoteConfig : PreferenceStore {
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO.plus(job))
    /**
     * This deferred is completed once by the init coroutine, and getters suspend until that
     * happens.
     */
    private val config = CompletableDeferred<com.google.firebase.remoteconfig.FirebaseRemoteConfig>()

    init {
        scope.launch {
            val remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
            suspendCoroutine<Unit> {
                // Both listeners resume regardless of success, so a failed fetch still completes
                // the deferred and getters read whatever values are active, such as the defaults.
                remoteConfig.setDefaultsAsync(RemoteConfigDefaults.DEFAULTS).addOnCompleteListener { _ -> it.resume(Unit) }
            }
            suspendCoroutine<Unit> {
                remoteConfig.fetchAndActivate().addOnCompleteListener { _ -> it.resume(Unit) }
            }
            config.complete(remoteConfig)
        }
    }

    override suspend fun getString(key: String): String {
        return config.await().getString(key)
    }

    override suspend fun getBoolean(key: String): Boolean {
        return config.await().getBoolean(key)
    }

    override suspend fun getLong(key: String): Long {
        return config.await().getLong(key)
    }
}
