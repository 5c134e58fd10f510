/*
 * Turns a picked URI into a local attachment record, then uploads that file as a multipart form
 * POST whose fields come from the S3Store configuration. createUploadTask runs first: it copies
 * content-scheme URIs into FileStorage, builds an Attach keyed from the configured template, and
 * records it locally. uploadAttach then reads the configuration again, posts the form with the
 * file streamed by FileRequestBody, and bridges OkHttp's callback into the coroutine. Upload
 * percentages flow out through the shared MutableStateFlow, and cancelling the calling coroutine
 * ends the streaming loop.
 */
package upload

import android.content.ContentResolver
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.net.toUri
import app.di2.S3Store
import app.files.FileStorage
import com.belbero.model.attachment.Attach
import com.belbero.model.attachment.AttachType
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.buffer
import okio.source
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class UploadRepository : KoinComponent {
    private val apiService by inject<S3Store>()
    private val client = OkHttpClient.Builder().build()

    /**
     * Matched exactly, so any audio subtype not listed here, such as audio/aac, is classed as
     * FILE.
     */
    private val audioMimeTypes = arrayOf(
        "audio/mp4",
        "audio/mpeg",
        "audio/ogg",
        "audio/wav"
    )

    private fun mimeToAttachType(mimeType: String): AttachType {
        return when {
            mimeType.startsWith("image") -> AttachType.IMAGE
            audioMimeTypes.contains(mimeType) -> AttachType.AUDIO
            else -> AttachType.FILE
        }
    }

    /**
     * Yields null when FileStorage can't resolve a name; otherwise it yields whatever copyFile
     * returns for the content copied under that name.
     */
    private suspend fun resolveUploadUriAsync(uri: Uri, name: String): Uri? {
        return FileStorage.resolveDisplayName(uri, name)?.let {
            FileStorage.copyFile(uri, it)
        }
    }

    private fun createRequestBody(
        uri: Uri,
        context: CoroutineContext,
        progress: MutableStateFlow<Int>,
    ): RequestBody {
        return FileRequestBody(uri, context, progress)
    }

// region in -> out

    private suspend fun buildLocalAttach(uri: Uri): Attach = withContext(Dispatchers.IO) {
        // This random name is used only for the copied file; the attach key gets its own UUID
        // below.
        val displayName = UUID.randomUUID().toString()
        val config = apiService.readCurrent()

        // The configured key template carries a placeholder for a unique id
        val id = config.getValue("key").replace("replace-uuid", UUID.randomUUID().toString())
        // Non-content URIs are passed on unchanged, and createLocalAttach then treats the URI
        // string as a file path.
        val resolved =
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                resolveUploadUriAsync(uri, displayName)
            } else {
                uri
            }
        // The local record is stored only when an Attach was built; a null at any step becomes the
        // exception below.
        val localResolved =
            resolved?.let { createLocalAttach(it, id) }?.also {
                FileStorage.addLocalFileRecord(id, it.url, it.size)
            }
        return@withContext localResolved ?: throw IllegalStateException("Can't create attach from URI: $uri")
    }

    private fun createLocalAttach(uri: Uri, name: String): Attach? {
        val file = File(uri.toString())
        if (file.exists()) {
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString().replace(" ", "_"))
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            val localMimeType = mimeType ?: "*/*"
            return Attach(
                key = name,
                name = file.name,
                attachType = mimeToAttachType(localMimeType),
                size = file.length(),
                url = uri.toString(),
                isUploaded = false,
            )
        }
        return null
    }

    suspend fun createUploadTask(uri: Uri): UploadAttachTask {
        return UploadAttachTask(buildLocalAttach(uri))
    }

    suspend fun uploadAttach(
        attach: Attach,
        progress: MutableStateFlow<Int>,
    ): LoadResult<Attach> {
        // Captured so FileRequestBody, which runs on OkHttp's thread, can watch this coroutine for
        // cancellation.
        val context = coroutineContext
        return suspendRequest {
            val config = apiService.readCurrent()
            // Drops every config entry whose name contains "url" and sets key to the attach's key;
            // e.g. {key, policy, direct_url} sends policy plus the attach key.
            val fields = config.filterKeys { !it.contains("url") } + ("key" to attach.key)
            val requestBody = MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                for ((key, value) in fields) {
                    addFormDataPart(key, value)
                }
                // The file part is added after all the form fields.
                addFormDataPart(
                    "file",
                    attach.name,
                    createRequestBody(attach.url.toUri(), context, progress),
                )
            }.build()
            val requestBuilder = Request.Builder()
                .post(requestBody)
                .url(config.getValue("direct_url"))
                .build()
            val call = client.newCall(requestBuilder)
            // Suspends until the callback resumes it: onFailure resumes with the IOException, and
            // a non-success status resumes with IllegalStateException, both thrown out of this
            // block.
            val result = suspendCancellableCoroutine { cont ->
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        cont.resumeWithException(e)

                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Only the status code is used, so the body is closed straight away.
                        response.close()
                        if (response.isSuccessful) {
                            // The escaped literal ${filename} is swapped for the file name; e.g.
                            // key "u/abc/${filename}" with name "a.png" becomes "u/abc/a.png".
                            val newKey = attach.key.replace("\${filename}", attach.name)
                            cont.resume(attach.copy(key = newKey, isUploaded = true))
                        } else {
                            cont.resumeWithException(IllegalStateException())
                        }
                    }
                })
            }
            // A second record under the final key, so the file is also found by its uploaded key.
            FileStorage.addLocalFileRecord(result.key, result.url, result.size)
            return@suspendRequest result
        }
    }

    // endregion

    class FileRequestBody(
        private val uri: Uri,
        private val context: CoroutineContext,
        private val progress: MutableStateFlow<Int>
    ) : RequestBody() {
        /**
         * The most bytes moved into the sink's buffer per read.
         */
        private val bufferSize = 8_192L
        /**
         * The stream is opened on first write and closed by writeTo, so each instance can
         * be written only once; the length is read up front from the file size.
         */
        private val input by lazy { FileInputStream(File(uri.toString())).buffered() }
        /**
         * Read once at construction; File.length gives 0 when the file is missing.
         */
        private val totalLength = File(uri.toString()).length()

        override fun contentLength(): Long {
            return totalLength
        }

        /**
         * Null when the extension has no known MIME type, so the part then has no Content-Type.
         */
        override fun contentType(): MediaType? {
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }?.toMediaTypeOrNull()
        }

        override fun writeTo(sink: BufferedSink) {
            val source = input.source().buffer()

            source.use {
                var uploaded = 0L

                // Checked on each pass so a cancelled coroutine stops the copy early.
                while (context.isActive) {
                    val read = source.read(sink.buffer, bufferSize)
                    if (read == -1L || !context.isActive) {
                        break
                    }

                    uploaded += read

                    // Flushing each chunk means progress counts bytes pushed on to the sink, not
                    // bytes held in its buffer.
                    sink.flush()

                    if (context.isActive) {
                        // Percent of the file size; e.g. 16384 of 65536 bytes gives 25.
                        progress.value = ((uploaded.toFloat() / totalLength.toFloat()) * 100f).toInt()
                    }
                }
            }
        }
    }
}
