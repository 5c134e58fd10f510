package app.tasks

import android.net.Uri
import app.files.FileStorage
import com.belbero.model.attachment.Attach

/**
 * The download of a message's file [attach] into the app's files (by [FileStorage]); while it
 * runs [isRunning] is true, so a second tap starts no second download.
 */
class DownloadTask(private val attach: Attach) {

    /** Where the downloaded file lies; a null [uri] means the download failed. */
    class Result(val uri: Uri?)

    @Volatile
    private var running = false

    fun isRunning(): Boolean = running

    /**
     * A file downloaded before is not fetched again: its stored uri is returned at once.
     */
    suspend fun download(): Result? {
        running = true
        try {
            val uri = FileStorage.findDownloadedFile(attach.key)
                ?: FileStorage.downloadAsUri(attach.key, attach.url, attach.name)
            return Result(uri)
        } finally {
            running = false
        }
    }
}
