/*
 * Loads email accounts, single emails and inbox pages from the server, and calls readEmailById,
 * with each call wrapped in suspendRequest so callers get a LoadResult. Most calls go through
 * ApiV3Service, while inbox builds its own Ktor GET with optional query parameters. Dependencies
 * are injected lazily through Koin. Attachment links are built by hand with the session's user id
 * and auth token in the query string.
 */
package app.repository

import android.content.Context
import app.config.AppSettings
import app.params.addNonBlankToRequest
import app.params.addNonNullToRequest
import app.res.R
import app.user.UserRepository
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.email.EmailAccount
import com.belbero.model.DataEnvelope
import com.belbero.model.email.Email
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response

class EmailRepository : KoinComponent {
    private val apiService: ApiV3Service by inject()
    private val appContext: Context by inject()
    private val httpClient: HttpClient by inject()
    private val session: AppSettings by inject()
    private val userRepository: UserRepository by inject()

    suspend fun accounts(
    ): LoadResult<List<EmailAccount>> = suspendRequest {
        apiService.emailAccounts()
    }

    fun getAttachmentUrl(id: Long): String {
        // Destructures the current settingsService value, using its first component as the user id
        // and its second as the auth token.
        val (userId, authToken) = session.settingsService.value
        return "${appContext.getString(R.string.base_url)}/api/v3/email_attachments/$id" +
                "?auth[auth_token]=$authToken&auth[id]=$userId"
    }

    suspend fun byId(
        emailId: Long,
    ): LoadResult<Email> = suspendRequest {
        // Unwraps the response envelope so callers receive the Email itself.
        apiService.emailById(emailId).data
    }

    suspend fun inbox(
        limit: Int = 30,
        emailId: Long? = null,
        query: String? = null,
        queryFrom: String? = null,
        mailbox: String? = null,
        ownership: String? = null
    ): LoadResult<List<Email>> = suspendRequest {
        val response = httpClient.get("emails") {
            // limit is a non-null Int, so a value is always passed here.
            addNonNullToRequest("limit", limit)
            addNonNullToRequest("email_id", emailId)
            addNonBlankToRequest("query", query)
            addNonBlankToRequest("query_from", queryFrom)
            addNonBlankToRequest("mailbox", mailbox)
            addNonBlankToRequest("ownership", ownership)
        }
        // Throwing here stops an error response from being parsed as a DataEnvelope below.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<Email>>>().data
    }

    // Resolves the owning user only for private accounts.
    suspend fun privateEmailUser(accountId: Long): LoadResult<User?> {
        val result = suspendRequest { apiService.emailAccount(accountId) }
        return when (result) {
            is LoadResult.Success -> {
                // Public accounts give a success with a null user, and private ones look up their
                // owner in the user cache.
                val user = if (result.payload.private) userRepository.getCachedUser(result.payload.userId) else null
                // Blank messages become null, so callers can check the message against null alone.
                LoadResult.Success(user, result.code, result.message?.takeIf { it.isNotBlank() })
            }
            is LoadResult.Failure -> {
                // A failure may still carry account data; the owner of a private account is
                // resolved the same way.
                val user = result.data
                    ?.takeIf { it.private }
                    ?.let { userRepository.getCachedUser(it.userId) }
                LoadResult.Failure(
                    error = result.error,
                    data = user,
                    apiErrors = result.apiErrors,
                    code = result.code,
                    message = result.message?.takeIf { it.isNotBlank() }
                )
            }
            is LoadResult.Loading -> {
                // Loading keeps only the resolved owner and drops any code or message.
                val user = result.data?.takeIf { it.private }?.let { userRepository.getCachedUser(it.userId) }
                LoadResult.Loading(user)
            }
        }
    }

    suspend fun readById(
        emailId: Long,
    ): LoadResult<Response<Unit>> = suspendRequest {
        // The raw Response is passed through as the payload.
        apiService.readEmailById(emailId)
    }
}
