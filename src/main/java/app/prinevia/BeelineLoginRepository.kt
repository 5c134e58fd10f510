/*
 * Signs a user in to the telephony service through a chain of blocking HTTP calls and stores the
 * resulting IdToken. login first posts the credentials to obtain an mpbx session cookie, then
 * requests an authorization code with that cookie. If the redirect carries a code, the portal
 * exchanges it for an id, token and jwt. Otherwise the jwt cookie from the authorize response is
 * used on its own. All calls share one client that does not follow redirects, because each step
 * reads the Location and Set-Cookie headers of the first response.
 */
package app.prinevia

import android.content.Context
import androidx.core.net.toUri
import app.di2.IdTokenStore
import co.quateto.gap.R
import co.quateto.gap.repository.BeelineOAuthException
import co.quateto.gap.repository.BeelineOAuthInternalException
import com.belbero.model.bootstrap.IdToken
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.net.HttpURLConnection

class BeelineLoginRepository : KoinComponent {
    private val authService by inject<IdTokenStore>()
    private val context by inject<Context>()

    // The telephony sign-in service and the portal that exchanges its code, from the settings.
    private val pbxUrl get() = context.getString(R.string.cloudpbx_base_url)
    /**
     * This address is both the redirect_uri sent to the authorize endpoint and the endpoint that
     * receives the code in exchangeCode.
     */
    private val portalUrl get() = context.getString(R.string.web_base_url) + "auth/cloudpbx"

    // Redirects are not followed so that the Location header can be inspected.
    private val client by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .build()
    }

    /**
     * Expects the session value returned by loginWithCredentials, which is sent as the mpbx
     * cookie.
     */
    private fun authorizeWithSession(session: String): IdToken {
        val request = Request.Builder()
            .get()
            .url(
                "$pbxUrl/oauth/authorize?" +
                "response_type=code&" +
                "client_id=YOUR_CLIENT_ID&" +
                "redirect_uri=$portalUrl&" +
                "scope=read"
            )
            .addHeader("Cookie", "Mobilnoe_Predpriyatie=true; office=front_office; mpbx=$session")
            .addHeader("Cache-Control", "no-cache")
            .addHeader("Accept", "*/*")
            .addHeader("Accept-Encoding", "gzip, deflate, br")
            .build()

        client.newCall(request).execute().use { originalResponse ->
            val locationHeaderValue = originalResponse.header("Location")
            // A missing Location header or a URI without a code query parameter leaves code null.
            val code = locationHeaderValue?.run {toUri()?.getQueryParameter("code")}
            // A null or empty code falls through to the jwt cookie path instead of the exchange.
            if (!code.isNullOrEmpty()) {
                return exchangeCode(code)
            }
            // Takes the first Set-Cookie header containing jwt= and throws if there is none.
            val identityId = originalResponse.headers("Set-Cookie").firstOrNull { it.contains("jwt=") }
                ?: throw BeelineOAuthInternalException("/authorize missing jwt header")

            // For example, the cookie "jwt=abc; Path=/" yields "abc". Only jwt is set on this
            // token.
            return IdToken(jwt = identityId.substringAfter("jwt=").substringBefore(";"))
        }
    }


    /**
     * Sends the code to the portal and expects a redirect whose Location carries id and token
     * query parameters.
     */
    private fun exchangeCode(code: String): IdToken {
        val originalRequest = Request.Builder()
            .url("$portalUrl?code=$code")
            .addHeader("Connection", "keep-alive")
            .addHeader("Upgrade-Insecure-Requests", "1")
            .build()

        client.newCall(originalRequest).execute().use { originalResponse ->
            val locationHeaderValue = originalResponse.header("Location")
            val uri = locationHeaderValue?.toUri()
            // A missing Location header, a missing id or a non-numeric id all end in the same
            // exception.
            val id = uri?.getQueryParameter("id")?.toLongOrNull()
                ?: throw BeelineOAuthInternalException("/auth/cloudpbx doesn't have a id parameter")
            val token = uri.getQueryParameter("token")
                ?: throw BeelineOAuthInternalException("/auth/cloudpbx doesn't have a token parameter")

            // Unlike id and token, the jwt cookie is optional here, and its absence does not
            // throw.
            val cookieHeader = originalResponse.headers("Set-Cookie").firstOrNull { it.contains("jwt=") }
            val header = cookieHeader?.run {substringAfter("jwt=").substringBefore(";")}

            return IdToken(id = id, token = token, jwt = header ?: "")
        }
    }

    private fun loginWithCredentials(username: String, password: String): String {
        val formBody = FormBody.Builder()
            .add("username", username.filterNot { it.isWhitespace() })
            .add("password", password)
            .add("rememberMe", "false")
            .build()

        val request = Request.Builder()
            .url("$pbxUrl/new_auth/loginAction")
            .post(formBody)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("Cookie", "Mobilnoe_Predpriyatie=true; office=front_office")
            .addHeader("Cache-Control", "no-cache")
            .addHeader("Accept", "*/*")
            .addHeader("Accept-Encoding", "gzip, deflate, br")
            .build()

        client.newCall(request).execute().use { originalResponse ->
            if (originalResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw BeelineOAuthException()
            }

            val cookieHeader = originalResponse.headers("Set-Cookie").firstOrNull { it.contains("mpbx=") }
                ?: throw BeelineOAuthInternalException("/loginAction missing mpbx header")

            // For example, "mpbx=s1; Path=/" yields the session "s1".
            return cookieHeader.substringAfter("mpbx=").substringBefore(";")
        }
    }

    /**
     * The credential step must run first, because its session cookie is the input to the authorize
     * step.
     */
    suspend fun login(u: String, v: String) : LoadResult<IdToken> = suspendRequest(
        { authorizeWithSession(loginWithCredentials(u, v)) }) {
        // Only a successful token is stored in the IdTokenStore.
        setOnSuccessBlock { response -> authService.updateData(response.payload) }
    }

    companion object
}
