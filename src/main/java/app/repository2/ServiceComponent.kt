/*
 * Holds a Koin-injected API service and Context, plus the system DownloadManager looked up from
 * that Context.
 */
package app.repository2

import android.app.DownloadManager
import android.content.Context
import androidx.core.content.ContextCompat
import co.quateto.core.api.ApiV3Service
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ServiceComponent : KoinComponent {
    private val apiService: ApiV3Service by inject()
    private val context: Context by inject()
    /**
     * Runs during construction, so it reads the injected Context right away. It is null when the
     * system provides no DownloadManager.
     */
    private val downloadManager: DownloadManager? = ContextCompat.getSystemService(context, DownloadManager::class.java)
    companion object
}
