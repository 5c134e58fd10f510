package app.files

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import app.download.download
import co.quateto.gap.R
import com.belbero.files.storage.LocalFile
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import com.belbero.files.storage.FileType
import storage.LocalFileDataStore
import storage.TypeResolver
import app.ui.showToast

/**
 * Singleton that keeps downloaded or copied files in per-type folders under the app's external
 * files directory and tracks them as LocalFile records keyed by caller-supplied keys. Its blocking
 * work runs on Dispatchers.Default under one SupervisorJob, so a failure in one call does not
 * cancel the shared scope.
 */
object FileStorage : KoinComponent {

    private val context by inject<Context>()
    private val repository by inject<LocalFileDataStore>()
    private val typeResolver by lazy { TypeResolver() }
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + job)

    /**
     * The text after the last dot is looked up as an extension, and the MIME prefix picks the
     * type. For example, "clip.mp4" gives "video/mp4" and so VIDEO, while "report.pdf" gives
     * "application/pdf" and so DOCUMENT. A name with no dot is looked up whole and usually ends as
     * DOCUMENT.
     */
    private fun detectFileType(fileName: String): FileType {
        val extension = fileName.split(".").lastOrNull() ?: return FileType.DOCUMENT
        val extensionToType = MimeTypeMap.getSingleton()
        val mimeType = extensionToType.getMimeTypeFromExtension(extension) ?: return FileType.DOCUMENT
        val mainType = mimeType.split("/").firstOrNull() ?: return FileType.DOCUMENT
        return when (mainType) {
            "video" -> FileType.VIDEO
            "image" -> FileType.IMAGE
            "audio" -> FileType.AUDIO
            else -> FileType.DOCUMENT
        }
    }

    /**
     * Returns null when the query yields no cursor or no rows. Without a display name it builds
     * "<uuid>.<mime subtype>", so "image/png" becomes "<uuid>.png".
     */
    fun resolveDisplayName(uri: Uri, uuid: String = UUID.randomUUID().toString()): String? =
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            cursor.getColumnString(OpenableColumns.DISPLAY_NAME) ?: run {
                val extension = cursor.getColumnString(MediaStore.MediaColumns.MIME_TYPE)?.split("/")?.lastOrNull()
                listOf(uuid, extension).joinToString(".")
            }
        }

    /**
     * A column that is missing (index -1) gives null instead of throwing.
     */
    private fun Cursor.getColumnString(column: String) =
        getColumnIndex(column).takeIf { it >= 0 }?.let { getString(it) }

    /**
     * Rejects names that escape the folder after canonicalisation with IllegalArgumentException.
     * For example, folder /a/b with name "../c" resolves to /a/c, which does not start with
     * "/a/b/". Trimming the separator keeps a root folder from being compared as "//". A null
     * folder is checked against the working directory.
     */
    private fun fileInFolder(folder: File?, fileName: String): File {
        val file = File(folder, fileName)
        val basePath = (folder ?: File("")).canonicalPath.trimEnd(File.separatorChar)
        require(file.canonicalPath.startsWith(basePath + File.separator)) {
            "File name resolves outside of its folder: $fileName"
        }
        return file
    }

    private fun writeToUri(record: LocalFile, activity: Activity, uri: Uri?) {
        // A null uri arrives when the save dialog is dismissed, so nothing is written.
        if (uri == null) return

        val localFile = File(record.localUri)
        val inputStream = FileInputStream(localFile)
        context.contentResolver
            .openOutputStream(uri)
            ?.use { outputStream ->
                inputStream.use {
                    it.copyTo(outputStream)
                    activity.showToast(R.string.file_download_complete)
                }
            }
    }

    /**
     * NonCancellable lets the record be saved even if the caller is cancelled after the file is
     * already on disk. Any old record with the same key or the same path is dropped first, so each
     * key and each path keeps at most one entry.
     */
    suspend fun addLocalFileRecord(key: String, localUri: String, size: Long) =
        withContext(scope.coroutineContext + NonCancellable) {
            val fileType = detectFileType(localUri)
            repository.update { files ->
                val remainingFiles = files.filter { it.key != key && it.localUri != localUri }
                (remainingFiles + LocalFile(key, localUri, fileType, size)).toSet()
            }
        }

    suspend fun copyFile(uri: Uri, fileName: String): Uri? =
        withContext(scope.coroutineContext) {
            runCatching {
                val fileType = detectFileType(fileName)
                val localFile = fileInFolder(context.getExternalFilesDir(fileType.folder()), fileName)

                // The blocking copy finishes before resume, so the returned Uri only points at a
                // fully written file. A null input stream throws FileNotFoundException, which
                // runCatching turns into a null result.
                suspendCoroutine<Unit> { continuation ->
                    context.contentResolver.openInputStream(uri)?.use { inputStream ->
                        FileOutputStream(localFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                            continuation.resume(Unit)
                        }
                    } ?: throw FileNotFoundException(uri.toString())
                }
                // Gives a scheme-less path Uri; toShareableUri turns such values into FileProvider
                // URIs.
                localFile.absolutePath.toUri()
            }.onFailure {
                it.printStackTrace()
            }.getOrNull()
        }

    /**
     * Content URIs pass through unchanged. Any other value is read as a plain file path, which
     * fits the path URIs made by copyFile and downloadAsUri.
     */
    fun toShareableUri(uri: Uri): Uri = when (uri.scheme) {
        "content" -> uri
        else -> {
            val file = File(uri.toString())
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
        }
    }

    fun toFileUri(file: File): Uri =
        FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file
        )

    suspend fun downloadAsFile(key: String, url: String, fileName: String): File? =
        withContext(scope.coroutineContext) {
            runCatching {
                val fileType = detectFileType(fileName)
                val localFile = fileInFolder(context.getExternalFilesDir(fileType.folder()), fileName)

                // The download helper reports how the task ended. Anything but COMPLETED returns
                // null before a record is written.
                val task = DownloadTask.Builder(url, localFile).build()
                val result = download(task) { task.enqueue(task.listener) }
                if (result.cause != EndCause.COMPLETED) return@withContext null

                // The size is stored so that findDownloadedFile can later spot a missing or
                // truncated file.
                addLocalFileRecord(key, localFile.absolutePath, localFile.length())
                localFile
            }.onFailure {
                it.printStackTrace()
            }.getOrNull()
        }

    suspend fun downloadAsUri(key: String, url: String, fileName: String) =
        downloadAsFile(key, url, fileName)?.absolutePath?.toUri()

    suspend fun findDownloadedFile(key: String): Uri? =
        withContext(scope.coroutineContext) {
            val record = repository.readCurrent().firstOrNull { it.key == key } ?: return@withContext null
            val localFile = File(record.localUri)
            // A record counts as valid only when the file exists with exactly the stored length.
            // Otherwise the record is removed and any partial file is deleted.
            if (localFile.exists() && localFile.length() == record.size) {
                return@withContext record.localUri.toUri()
            }
            // Stale record: the file is gone or incomplete
            repository.update { it - record }
            localFile.delete()
            return@withContext null
        }

    suspend fun openSaveAsDialog(activity: Activity, key: String) {
        val record = repository.readCurrent().firstOrNull { it.key == key } ?: return
        // Only AppCompatActivity callers get a dialog; other activities return without effect. The
        // resolver's toString() serves as the registry key, and the local Uri is the launch input.
        val registry = (activity as? AppCompatActivity)?.activityResultRegistry
        val resultContract = registry?.register(typeResolver.toString(), typeResolver) { uri ->
            writeToUri(record, activity, uri)
        }
        resultContract?.launch(record.localUri.toUri())
    }

    suspend fun removeAllFiles() {
        withContext(scope.coroutineContext) {
            // Deletes every type folder at once, then clears all records so that none point at
            // deleted files.
            context.getExternalFilesDir(null)?.deleteRecursively()
            repository.update { emptySet() }
        }
    }
}
