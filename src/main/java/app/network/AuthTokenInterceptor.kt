/*
 * Adds the stored auth token and id as headers to each outgoing request. When the stored id is -1,
 * the request goes out unchanged.
 */
package app.network

import app.config.AppSettings
import okhttp3.Interceptor
import okhttp3.Response

class AuthTokenInterceptor(
    private val preferencesManager: AppSettings,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        val authToken = preferencesManager.settingsService.value
        if (authToken.id != -1L) {
            builder.header("x-api", "true")
            // header replaces any value with the same name that is already on the request.
            builder.header("x-auth-token", authToken.token)
            builder.header("x-auth-id", authToken.id.toString())
        }

        return chain.proceed(builder.build())
    }
}
