/*
 * Holds all network traffic behind a one-way switch. Until a bootstrap request has gone through,
 * requests get a locally built response and never reach the network. After that, every request
 * proceeds normally, and the switch never resets for this instance.
 */
package app.network

import android.content.Context
import app.R
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Answers every request with an offline response (HTTP 418) until a request
 * whose path contains a "bootstrap" segment has been sent through.
 */
class OfflineInterceptor(
    private val context: Context,
) : Interceptor {
    private var bootstrapped = false

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().build()
        val response = if (!bootstrapped) {
            // The check matches whole path segments, so a path like /api/bootstrap matches but
            // /api/bootstrapping does not.
            if (request.url.pathSegments.contains("bootstrap")) {
                val response = chain.proceed(request)
                // Set only after proceed returns. If the bootstrap call throws, the flag stays
                // false and the next bootstrap request tries again.
                bootstrapped = true
                response
            } else {
                Response
                    .Builder()
                    .code(418)
                    .message(context.getString(R.string.error_offline_mode))
                    .body(
                        context.getString(R.string.error_offline_mode)
                            .toResponseBody("application/x-www-form-urlencoded".toMediaType()),
                    )
                    .protocol(Protocol.HTTP_1_1)
                    .request(request)
                    .build()
            }
        } else {
            chain.proceed(request)
        }

        return response
    }
}
