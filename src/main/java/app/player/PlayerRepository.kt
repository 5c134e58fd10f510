package app.player

import android.app.DownloadManager
import android.content.Context
import androidx.core.content.ContextCompat
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest as requestResult
import com.belbero.player.Record
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * Repository for player functionality
 *
 * This repository class is part of the `player` feature module and is used to isolate communication
 * with a backend for requesting stuff related to playing call records.
 */
internal class PlayerRepository : KoinComponent {

    /**
     * Must be declared before downloadManager, which reads context during construction.
     */
    private val contextLazy: Lazy<Context> = inject()

    private val clientLazy: Lazy<HttpClient> = inject()

    private val downloadManager: DownloadManager? = ContextCompat.getSystemService(context, DownloadManager::class.java)

    private val context: Context
        get() = contextLazy.value

    private val client: HttpClient
        get() = clientLazy.value

    /**
     * Get an URL to a record
     */
    suspend fun fetchRecordUrl(id: Long): LoadResult<String?> = requestResult {
        // Retry several times while the record comes without an URL
        var url: String? = null
        // Four attempts (0..3) with no delay between them. If none returns a URL, the result holds
        // null.
        for ((i, _) in (0..3).withIndex()) {
            val response = client.get("calls/$id/record")
            // A non-success status throws ResponseException here, before the record body is
            // parsed.
            check(response.status.isSuccess()) { throw ResponseException(response, response.request.url.toString()) }
            val record = response.body<Record>()
            url = record.data.resolveUri()
            if (url != null) break
            // A faulty record is logged and still retried.
            if (record.data.hasSingleUri()) Timber.e(IllegalStateException(), "Faulty call record URL $url")
        }
        url
    }

}
