/*
 * Marks every request as coming from Android by setting the platform header, which replaces any
 * value already present.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.Response

class PlatformHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request()
                .newBuilder()
                .header("platform", "android")
                .build(),
        )
}
