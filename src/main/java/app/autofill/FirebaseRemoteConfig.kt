package app.autofill

import com.google.firebase.remoteconfig.a_2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.g1_2
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.messaging.PreferenceStore

class FirebaseRemoteConfig : PreferenceStore {
    private val job = Job()
    private val scope = CoroutineScope(g1_2.b().plus(job))
    /**
     * Every getter suspends until defaults are set and the second step finishes.
     */
    private val config = CompletableDeferred<a_2>()

    init {
        scope.launch {
            val remoteConfig = a_2.getInstance()
            suspendCoroutine<Unit> {
                // Defaults are applied before the second step, so keys resolve even without
                // fetched values.
                remoteConfig.t(RemoteConfigDefaults.DEFAULTS).b { _ -> it.resume(Unit) }
            }
            suspendCoroutine<Unit> {
                remoteConfig.h().f { _ -> it.resume(Unit) }
            }
            // Completed only after both steps have resumed.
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
