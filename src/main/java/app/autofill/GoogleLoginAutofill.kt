/*
 * Turns the callback-based Play Services credentials client into suspend functions that read a
 * saved password credential and save a new one. Each method starts a task, completes a
 * CompletableDeferred from the task's listeners and then awaits it. When a task fails with a
 * resolvable error, a child coroutine launches the resolution intent through the activity's result
 * API. The deferred is then completed from that activity's outcome.
 */
package app.autofill

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import activity.awaitResult
import app.messaging.AuthService
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class GoogleLoginAutofill: AuthService {
    private val context: Context by inject()
    /**
     * The client is built on first use, so the injected context is only resolved when a request or
     * save runs; the options force the save dialog to be enabled.
     */
    private val client: CredentialsClient by lazy {
        Credentials.getClient(context, CredentialsOptions.Builder().forceEnableSaveDialog().build())
    }

    /**
     * A credential without a password maps to an empty string rather than null.
     */
    private fun Credential.toAccount() = AuthService.Credentials(id, password?:"")

    override suspend fun loadCredentials(activity: Activity): AuthService.Credentials? = coroutineScope {
        val deferred = CompletableDeferred<Credential?>()
        val task = client.request(CredentialRequest.Builder().setSupportsPasswordLogin(true).build())
        task.addOnSuccessListener { response ->
            deferred.complete(response.credential)
        }
        task.addOnFailureListener {
            // Only a resolvable error with RESOLUTION_REQUIRED opens the picker; any other failure
            // yields null.
            if (it is ResolvableApiException && it.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                // Let the user pick a saved credential through the resolution intent
                launch {
                    // If the activity is not an AppCompatActivity, the result is null and the
                    // deferred completes with null.
                    val result = (activity as? AppCompatActivity)?.awaitResult(
                        ActivityResultContracts.StartIntentSenderForResult(),
                        IntentSenderRequest.Builder(it.resolution.intentSender).build()
                    )
                    deferred.complete(
                        if (result != null && result.resultCode == Activity.RESULT_OK) result.data?.getParcelableExtra(Credential.EXTRA_KEY)
                        else null
                    )
                }
            } else deferred.complete(null)
        }
        // Suspends until one listener path completes the deferred; the launched child belongs to
        // this scope, so the scope also waits for it.
        return@coroutineScope deferred.await()?.toAccount()
    }

    /**
     * Builds a credential from the sign-up details and returns whether it ended up saved.
     */
    override suspend fun signUp(activity: Activity, login: String, password: String, displayName: String, iconUrl: String): Boolean = coroutineScope {
        val deferred = CompletableDeferred<Boolean>()
        val credential = Credential.Builder(login)
            .setPassword(password)
            .setName(displayName)
            .setProfilePictureUri(Uri.parse(iconUrl))
            .build()
        // The completion listener covers both success and failure. A failure that is not
        // resolvable completes with task.isSuccessful, which is then false.
        client.save(credential).addOnCompleteListener { task ->
            val resolution = (task.exception as? ResolvableApiException)?.resolution
            if (resolution != null) {
                launch {
                    val result = (activity as? AppCompatActivity)?.awaitResult(
                        ActivityResultContracts.StartIntentSenderForResult(),
                        IntentSenderRequest.Builder(resolution.intentSender).build()
                    )
                    // True only when the resolution activity finishes with RESULT_OK; a missing
                    // AppCompatActivity gives false.
                    deferred.complete(result != null && result.resultCode == Activity.RESULT_OK)
                }
            } else deferred.complete(task.isSuccessful)
        }
        return@coroutineScope deferred.await()
    }
}
