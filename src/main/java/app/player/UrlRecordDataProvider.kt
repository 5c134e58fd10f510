/*
 * Serves a call record from one fixed URL, with generic "Audio" metadata, no deeplink, and a
 * download named after the URL's last path segment.
 */
package app.player

import android.net.Uri
import app.files.FileStorage
import app.navigation.Deeplink
import org.koin.core.component.KoinComponent

class UrlRecordDataProvider(private val url: String): CallRecordDataSource, KoinComponent {

    override suspend fun loadMeta(): CallRecordMeta = CallRecordMeta(
        title = "Audio")

    override suspend fun loadUrl(): String? = url

    override suspend fun loadDeeplink(): Deeplink? = null

    override suspend fun enqueueDownload(): String? {
        // The query is cleared first, so ".../x.mp3?t=1" yields "x.mp3", saved as "record_x.mp3".
        val storageName = Uri.parse(url).buildUpon().clearQuery().toString()
        val customName = "record_" + storageName.substringAfterLast('/')
        FileStorage.downloadAsUri(customName, url, storageName.substringAfterLast('/'))
        return "record_" + storageName.substringAfterLast('/')
    }

}
