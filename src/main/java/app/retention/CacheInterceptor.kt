/*
 * OkHttp interceptor that hands each request unchanged to chain.proceed and returns the response.
 * Its Builder returns itself from every setter so calls can be chained, and build creates the
 * interceptor from the context.
 */
package app.retention

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

class CacheInterceptor(
    context: Context,
    collector: Any? = null,
    maxAge: Any? = null,
    redactedHeaders: Any? = null,
    extra: Any? = null,
) : Interceptor {

    class Builder(private val context: Context) {
        @Suppress("UNUSED_PARAMETER") fun setEnabled(enabled: Boolean): Builder = this
        @Suppress("UNUSED_PARAMETER") fun setCollector(collector: CacheSettings): Builder = this
        @Suppress("UNUSED_PARAMETER") fun setMaxAge(maxAge: Long): Builder = this
        @Suppress("UNUSED_PARAMETER") fun setRedactedHeaders(headerNames: Iterable<String>): Builder = this
        fun build(): CacheInterceptor = CacheInterceptor(context)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }
}
