/*
 * Implements the token service on Firebase Cloud Messaging by wrapping its callback-based tasks in
 * suspend functions.
 */
package app.autofill

import com.google.firebase.messaging.FirebaseMessaging
import app.messaging.TokenService
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FirebasePushProvider : TokenService {
    private val messaging = FirebaseMessaging.getInstance()
    override suspend fun syncToken() {
        // The coroutine resumes on completion whether deletion succeeded or failed, so callers
        // cannot tell the two apart.
        suspendCoroutine<Unit> {
            messaging.deleteToken()
                .addOnCompleteListener { _ ->
                    it.resume(Unit)
                }
        }
    }

    /**
     * A failed token request resumes with null instead of throwing.
     */
    override suspend fun fetchToken(): String? = suspendCoroutine { cnt ->
        messaging.getToken()
            .addOnSuccessListener {
                cnt.resume(it)
            }.addOnFailureListener {
                cnt.resume(null)
            }
    }

    override fun getCachedToken() = "Android"

    override fun setEnabled(state: Boolean) {
        // Controls whether Firebase Messaging initialises automatically.
        messaging.isAutoInitEnabled = state
    }
}
