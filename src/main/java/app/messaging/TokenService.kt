/*
 * Token contract where fetching may return null, while the cached read returns a non-null string.
 */
package app.messaging

interface TokenService {
    fun setEnabled(enabled: Boolean)

    suspend fun syncToken()
    suspend fun fetchToken(): String?
    fun getCachedToken(): String
}
