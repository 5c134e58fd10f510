/*
 * Tracks the upload of one attachment. A deferred holds the uploaded Attach and is completed
 * either at construction, when the URL is https, or by a successful upload(). progress is a shared
 * state flow: -1 idle, 0 started, 100 done, -2 failed, and it is handed to the repository during
 * upload. attachFlow and uploadingDone let observers watch the pending attach, then the uploaded
 * one.
 */
package upload

import android.net.Uri
import com.belbero.model.attachment.Attach
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.ui.hashCodeOf

class UploadAttachTask(
    /**
     * Attach to upload; one with an https URL counts as already uploaded
     */
    val attach: Attach
): KoinComponent {

    private val uploader: UploadRepository by inject()

    val progress = MutableStateFlow(-1)

    private val uploadResult = CompletableDeferred<Attach>()

    /**
     * An https attach completes the deferred at once, so upload() returns it without calling the
     * repository.
     */
    init {
        val attachUri = Uri.parse(attach.url)
        if (attachUri.scheme == "https") {
            uploadResult.complete(attach)
            progress.value = 100
        }
    }

    fun attachFlow(): Flow<Attach> {
        return flow {
            // While pending, it emits the local attach first and then the uploaded one; a
            // completed task emits once.
            if (!uploadResult.isCompleted)
                emit(attach)
            emit(uploadResult.await())
        }
    }

    fun updateProgress() {
        // Sets 0 whenever the upload has not completed, which also overwrites a -2 failure.
        progress.value = if (uploadResult.isCompleted)
            100
        else
            0
    }

    fun reset() {
        progress.value = -1
    }

    suspend fun awaitAttach(): Attach {
        return uploadResult.await()
    }

    /**
     * True only when the emitted attach's id is not -1 and progress is 100, so the local attach
     * emitted first can give false.
     */
    fun uploadingDone(): Flow<Boolean> {
        return attachFlow().combine(progress) { attach, uploadProgress ->
            attach.id != -1L && uploadProgress == 100
        }
    }

    suspend fun upload(): Attach {
        // Later calls after a success return the stored result without uploading again.
        if (uploadResult.isCompleted)
            return uploadResult.await()
        return coroutineScope {
            progress.value = 0
            when (val result = uploader.uploadAttach(attach, progress)) {
                is LoadResult.Success -> {
                    progress.value = 100
                    uploadResult.complete(result.payload)
                    result.payload
                }
                is LoadResult.Failure -> {
                    // The deferred stays incomplete, so upload() can be retried and awaitAttach
                    // keeps waiting.
                    progress.value = -2
                    throw result.error
                }
                is LoadResult.Loading -> throw IllegalStateException("Upload of ${attach.key} is still loading")
            }
        }
    }

    /**
     * Only these attach fields count, matching hashCode; url and progress are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is UploadAttachTask -> false
            other.attach.id != attach.id -> false
            other.attach.key != attach.key -> false
            other.attach.name != attach.name -> false
            other.attach.attachType != attach.attachType -> false
            other.attach.size != attach.size -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        return hashCodeOf(
            attach.id,
            attach.key,
            attach.name,
            attach.attachType,
            attach.size
        )
    }

    /**
     * For example, 0 is in zeroProgressRange but not progressRange, and 100, -1 and -2 are in
     * neither.
     */
    companion object {
        /**
         * A task as progressing from 1..99
         */
        val progressRange = 1..99
        /**
         * A task in progress, state is idle (never started/finished) or uploading
         */
        val zeroProgressRange = 0..99
    }
}
