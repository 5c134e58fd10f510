/*
 * Supplies the player with one call's metadata, record URL, deeplink and download. Construction
 * starts two IO coroutines at once: one resolves the call through the bridge and the other fetches
 * the record URL. Every load method awaits those same deferred results, so each is fetched once
 * per instance whatever the call order.
 */
package app.player

import android.content.Context
import androidx.core.net.toUri
import app.bridge.resolveResulting
import app.calls3.CallRequest
import app.callrecord.ClientCallTarget
import app.callrecord.InboxCallTarget
import app.files.FileStorage
import app.navigation.Deeplink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class CallRecordDataProvider(
    private val callId: Long
) : CallRecordDataSource, KoinComponent {


    private val dataSource: PlayerRepository by inject()

    private val context: Context by inject()
    /**
     * SupervisorJob keeps a failure in one fetch from cancelling its sibling.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val callFlow = scope.async {
        CallRequest(callId).resolveResulting(getKoin())
    }

    private val recordUrlFlow = scope.async {
        dataSource.fetchRecordUrl(callId)
    }

    override suspend fun loadMeta(): CallRecordMeta {
        val call = callFlow.await()
        val fallbackSubtitle = context.getString(
            R.string.call_record_subtitle
        )
        // Title tries the client's name, then the phone number, then a generic string; the
        // subtitle is always the fixed record string.
        val title = call?.client?.fullName
            ?: call?.phoneNumber
            ?: context.getString(R.string.player_dialog_notification_title
           )

        return CallRecordMeta(
            title = title,
            subtitle = fallbackSubtitle,
            createdAt = call?.createdAt?.toString(),
            durationMs = call?.duration?.times(1000)?.toLong()
        )
    }

    override suspend fun loadUrl(): String? {
        return recordUrlFlow.await().data
    }

    override suspend fun loadDeeplink(): Deeplink? {
        val call = callFlow.await() ?: return null
        // A call with a client links to that client, otherwise to its inbox; an unresolved call
        // gives no link.
        return call.client?.let { client ->
            ClientCallTarget(client.id)
        } ?: InboxCallTarget(call.inboxId)
    }

    override suspend fun enqueueDownload(): String? {
        val call = callFlow.await()
        val recordUrl = recordUrlFlow.await().data ?: return null
        val timestamp = call?.createdAt?.toString().orEmpty()
        val base = "call_$timestamp"
        val url = recordUrl.toUri()
        // File name is the last path segment of the record URL, without the query
        val path = url.buildUpon().clearQuery().toString().substringAfterLast('/')
        FileStorage.downloadAsUri(base, recordUrl, "$path.mp3")
        // Returns the same base name given to the storage, so callers can match the download.
        return "call_$timestamp"
    }
}
