/*
 * Retries a request whenever the call throws IOException, logging each failed attempt. Once the
 * retries run out, it throws an IOException of its own.
 */
package app.network

import timber.log.Timber
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class RetryInterceptor(private val maxRetries: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        var response: Response? = attempt(chain, request, 1)
        var attemptsUsed = 1

        // The first call happens before the loop, so up to maxRetries + 1 calls are made. With
        // maxRetries 2, the loop runs with attemptsUsed 1 and 2 after the first call, three calls
        // in all.
        while (response == null && attemptsUsed <= maxRetries) {
            response = attempt(chain, request, attemptsUsed)

            attemptsUsed++
        }
        if (response == null) {
            throw IOException("Retry: Request ${request.url} FAILED after $maxRetries attempts")
        }

        return response
    }

    private fun attempt(chain: Interceptor.Chain, request: Request, attemptNumber: Int): Response? {
        var response: Response? = null

        try {
            // Any non-null response counts as success, whatever its HTTP status. Only an
            // IOException leads to another try.
            response = chain.proceed(request)
        } catch (ioException: IOException) {
            Timber.w(
                ioException,
                "Retry: $attemptNumber attempt of request ${request.url} failed"
            )
        }

        return response
    }
}
