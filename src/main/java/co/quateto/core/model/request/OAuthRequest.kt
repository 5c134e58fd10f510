/*
 * Holds an OAuth provider and token, and sorts a failed login result into one of three callbacks.
 */
package co.quateto.core.model.request

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.bootstrap.Blocking
import com.belbero.networking.LoadResult
import com.belbero.repository.login.model.ProfileBlockingException
import java.io.IOException
import org.koin.core.context.GlobalContext

class OAuthRequest(
    val provider: OAuthProvider,
    val token: String,
)

fun LoadResult.Failure<LoggedInOauthData>.onErrors(
    onNoConnection: () -> Unit,
    onBlocking: (Blocking?) -> Unit,
    onEmailTaken: (EmailTakenErrorPayload?) -> Unit,
) {
    val error = this.error
    when {
        // I/O failures and any status of 500 or above both count as no connection, and this check
        // runs before the blocking check.
        error is IOException || code >= 500 -> {
            onNoConnection()
        }

        error is ProfileBlockingException -> {
            onBlocking(error.blocking)
        }

        else -> {
            // Only an API error on user.email with code taken calls onEmailTaken, passing its
            // details parsed as JSON, or null without details; any other error calls nothing.
            apiErrors.find {
                it.field == "user.email" && it.code == "taken"
            }?.let { error ->
                onEmailTaken(error.details?.let { details ->
                    val json = JsonParser.parseString(details)
                    // Gson comes from the global Koin container
                    GlobalContext.get().get<Gson>()
                        .fromJson(json, EmailTakenErrorPayload::class.java)
                })
            }
        }
    }
}
