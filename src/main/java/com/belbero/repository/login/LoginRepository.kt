/*
 * Signs a user in by posting credentials to a sign-in path under a base URL taken from string
 * resources, through a Koin-injected Ktor client. The JSON reply is decoded into a private class
 * and turned into an IdToken, or into a two-factor exception. The result is handed to the injected
 * IdTokenStore inside the onSuccess block.
 */
package com.belbero.repository.login

import android.content.Context
import app.di2.IdTokenStore
import com.belbero.model.bootstrap.IdToken
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import com.belbero.repository.login.model.LoginRequest
import com.belbero.repository.login.model.TfaRequiredException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LoginRepository : KoinComponent {

    private val sessionStore: HttpClient by inject()

    private val appContext: Context by inject()

    private val tokenService: IdTokenStore by inject()

    private fun buildUrl(path: String): String {
        return appContext.getString(LoginIds.baseUrl) + path
    }

    /**
     * Missing JSON fields fall back to -1 or empty strings, so decoding a partial reply does not
     * fail on absent keys.
     */
    @Serializable
    private class IdTokenData(
        @SerialName("current_user_id")
        private val currentUserId: Long = -1L,
        private val token: String = "",
        private val jwt: String = "",
        private val reason: String? = null
    ) {
        fun toIdToken(): IdToken {
            // The server asks for a second factor instead of returning a token
            if (reason == "require_otp_2fa") {
                // Throwing here means no IdToken built from default field values is produced.
                throw TfaRequiredException()
            }
            return IdToken(
                id = currentUserId,
                token = token,
                jwt = jwt
            )
        }
    }

    suspend fun login(
        user: String,
        password: String
    ): LoadResult<IdToken> =
        suspendRequest({
            val response = sessionStore.post(buildUrl("/users/sign_in")) {
                setBody(LoginRequest.create(user, password))
            }
            // A non-2xx status is turned into an exception before decoding, so an error body is
            // never read as token data.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<IdTokenData>().toIdToken()
        }) {
            onSuccess { tokenService.updateData(it.data) }
        }

    companion object
}
