/*
 * Suspending typed lookups of stored values by key, each result nullable.
 */
package app.messaging

internal interface PreferenceStore {
    suspend fun getString(key: String): String?
    suspend fun getBoolean(key: String): Boolean?
    suspend fun getLong(key: String): Long?
}
