/*
 * Loads the startup bootstrap payload and spreads its sections into the settings holders, the user
 * store, the currency formatter, the tag table and analytics. It also edits custom properties,
 * adds a one-time token to links that point at the app's own host, and registers push tokens.
 * Every network call runs inside suspendRequest, and each request block throws ResponseException
 * on a non-success status, so failures come back as a LoadResult error instead of being parsed.
 * editFields writes into the same contact property store that fetchBootstrap fills.
 */
package app.repository2

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import app.R
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.config.AppSettings
import app.db.dao.TagDao
import app.files.FileStorage
import app.logging.Logger
import app.messaging.TokenService
import app.params.addValuesToRequest
import app.parcel.CurrencyFormatter
import app.user.UserRepository
import app.user.session.toSessionInfo
import com.belbero.model.DataEnvelope
import com.belbero.model.bootstrap.Blocking
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import co.quateto.core.model.EditPropertiesRequest
import co.quateto.core.model.OneTimeToken
import co.quateto.core.model.PropertyBody
import co.quateto.core.model.request.PushTokenRequest
import io.ktor.client.plugins.ResponseException

internal class BootstrapRepository : KoinComponent {

    private val authService: HttpClient by inject()
    private val userRepository: UserRepository by inject()
    private val sessionManager: AppSettings by inject()
    private val settingsStore: TagDao by inject()
    private val context: Context by inject()
    private val pushService: TokenService by inject()

    suspend fun fetchBootstrap(): LoadResult<Bootstrap> {
        return suspendRequest(
            requestBlock = {
                val response = authService.get("bootstrap") {
                    // These names choose which sections the server includes. The onSuccess block
                    // below reads the user, profile, company, addons, plan, s3 and custom property
                    // sections from the parsed payload.
                    addValuesToRequest(
                        "include[]",
                        "user",
                        "profile",
                        "s3",
                        "addons",
                        "custom_properties",
                        "company",
                        "group_tags",
                        "plan",
                        "online_user_ids"
                    )
                }
                if (!response.status.isSuccess()) {
                    // Throwing here sends a non-2xx reply to the error branch of suspendRequest,
                    // so onError logs it and none of the onSuccess side effects run.
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<Bootstrap>()
            },
            builderBlock = {
                onSuccess {
                    val bootstrap = it.payload
                    sessionManager.profileService.update { bootstrap.profile }
                    sessionManager.accountRepository.update { bootstrap.company }
                    sessionManager.themeRepository.update { bootstrap.addons }
                    sessionManager.accountService.update { bootstrap.plan }
                    sessionManager.prefsRepository.update { bootstrap.s3 }
                    userRepository.saveUser(bootstrap.user)
                    CurrencyFormatter.setCurrency(bootstrap.profile.companySettings.currency)
                    // updateProperties stores the new custom properties, and its return value is
                    // passed straight to deleteTagsByIds. Tag rows are therefore removed only
                    // after the property store has been updated.
                    settingsStore.deleteTagsByIds(
                        sessionManager.contactRepository.updateProperties(bootstrap.customProperties)
                    )
                    // identify runs before track, so the SESSION_START event follows the session
                    // info built from this same payload's user, profile and company.
                    AnalyticsTracker.identify(
                        toSessionInfo(bootstrap.user, bootstrap.profile, bootstrap.company)
                    )
                    AnalyticsTracker.track(AnalyticsEvent.SESSION_START)
                    // A suspended user's stored files are all removed, but the steps after this
                    // still run, so push is enabled for them too.
                    if (bootstrap.profile.blocking == Blocking.USER_SUSPENDED) {
                        FileStorage.removeAllFiles()
                    }
                    pushService.setEnabled(true)
                }
                onError {
                    Logger.e(it.error, it.message ?: "Could not load bootstrap")
                }
            }
        )
    }

    suspend fun editFields(
        entityType: EntityType,
        properties: List<PropertyBody>
    ): LoadResult<List<Property>> {
        return suspendRequest(
            requestBlock = {
                val response = authService.put("custom_properties") {
                    setBody(EditPropertiesRequest(entityType, properties))
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<List<Property>>>().data
            },
            builderBlock = {
                onSuccess {
                    // The local properties for this entity type are replaced with the list the
                    // server returns. There is no onError block, so a failure leaves the store
                    // unchanged and is not logged here.
                    sessionManager.contactRepository.replaceEntityProperties(entityType, it.payload)
                }
            }
        )
    }

    suspend fun rebuildLinkIfNeeded(uri: Uri): Uri {

        val appUrl = context.getString(R.string.app_url)
        // Only the host is compared. A link is treated as the app's own only when its host equals
        // this value exactly, so a subdomain or another host counts as external.
        val applicationHost = appUrl.toUri().host

        // Links without a scheme are treated as https
        val normalizedUri = if (uri.scheme != null) uri else {
            uri.buildUpon().scheme("https").build()
        }

        val host = normalizedUri.host

        // Links to other hosts are returned with the normalized scheme only
        if (host != applicationHost) return normalizedUri

        // Links to the app get a one-time access token and platform=android
        val builder = normalizedUri.buildUpon()

        // No builder block is given, so a failed token request is neither logged nor thrown, and
        // data comes back null.
        val response = suspendRequest {
            val tokenResponse = authService.post("tokens")
            if (!tokenResponse.status.isSuccess()) {
                throw ResponseException(tokenResponse, tokenResponse.request.url.toString())
            }
            tokenResponse.body<DataEnvelope<OneTimeToken>>().data.token
        }
        val tempToken = response.data

        // When the token request failed, the link still gets platform=android but no access_token.
        if (tempToken != null) {
            builder.appendQueryParameter("access_token", tempToken)
        }

        return builder.appendQueryParameter("platform", "android").build()

    }

    suspend fun sendPushRegistrationToken() {
        // When no token can be fetched, the method returns without sending any request.
        val token = pushService.fetchToken() ?: return
        val deviceId = pushService.getCachedToken()
        // The cached value is passed as the provider argument, which registerPushToken sends as
        // the platform field of the request.
        registerPushToken(token, deviceId)
    }

    suspend fun registerPushToken(
        token: String,
        provider: String,
    ) {
        // Errors are only logged at debug level, and the function returns Unit, so callers cannot
        // tell whether registration succeeded.
        suspendRequest({
            val response = authService.post("push_registrations") {
                contentType(ContentType.Application.Json)
                setBody(
                    PushTokenRequest(
                        token = token,
                        platform = provider
                    )
                )
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            // Reading the body as Unit consumes the reply without parsing any content from it.
            response.body<Unit>()
        }, builderBlock = {
            onError {
                Logger.d(it.error)
            }
        })
    }

    companion object

}
