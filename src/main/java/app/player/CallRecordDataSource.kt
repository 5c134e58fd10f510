/*
 * Contract the player uses to load a record's metadata, URL, link and download.
 */
package app.player

import app.navigation.Deeplink

interface CallRecordDataSource {
    suspend fun loadMeta(): CallRecordMeta
    suspend fun loadUrl(): String?
    suspend fun loadDeeplink(): Deeplink?
    suspend fun enqueueDownload(): String?
}
