package upload

import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import app.files.IconIds
import app.files.StringIds
import app.picker.CameraCapture
import app.picker.MultiDocumentPicker
import app.picker.MultiImagePicker
import dialog.ActionSheetDialog
import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Pickers are created once on first use and shared across calls.
 */
object UploadDialog {

    /**
     * Upload sources
     */
    private enum class UploadSource(val imageRes: Int, val titleRes: Int) {
        CAMERA(IconIds.camera, StringIds.camera),
        GALLERY(IconIds.gallery, StringIds.gallery),
        FILE(IconIds.file, StringIds.file),
    }

    // Lazy initialization of file source
    private val fileSource by lazy {
        MultiDocumentPicker()
    }

    // Lazy initialization of gallery image source
    private val gallerySource by lazy {
        MultiImagePicker()
    }

    // Lazy initialization of camera capture source
    private val cameraSource by lazy {
        CameraCapture()
    }

    // Helper function to launch a contract and wait for the result
    private suspend fun <T> awaitSelection(
        contract: ActivityResultContract<Unit, T>,
        activity: AppCompatActivity
    ): T {
        // Create a deferred value to hold the result
        val deferred = CompletableDeferred<T>()
        // Register the activity result contract and launch it
        val activityResultLauncher = activity.activityResultRegistry.register(
            contract.toString(),
            contract,
        ) { uri -> deferred.complete(uri) }
        // Registered under contract.toString(); unregistering in finally frees that key whether
        // the wait ends in a result or a cancellation.
        try {
            // Launch the activity result contract
            activityResultLauncher.launch(Unit)
            // Await the result
            return deferred.await()
        }
        finally {
            activityResultLauncher.unregister()
        }
    }


    /**
     * Let user select file(s) or picture(s), from various sources
     */
    suspend fun selectFiles(activity: AppCompatActivity, mimeType: String = "*/*"): List<Uri> {
        // Determine possible upload sources
        val providers = arrayOf(
            UploadSource.CAMERA.takeIf { mimeType.contains("image") || mimeType == "*/*" },
            UploadSource.GALLERY.takeIf { mimeType.contains("image") || mimeType == "*/*" },
            UploadSource.FILE,
        ).filterNotNull()

        // If there is only one source, use it, otherwise show a dialog
        val source = if (providers.size == 1) {
            providers.first()
        } else suspendCoroutine<UploadSource?> { continuation ->
            // Show a source selection dialog
            ActionSheetDialog(activity, true) {}.apply {
                setTitleText(StringIds.selectSourceTitle)
                // Cancelled without a pick (back, a tap outside, a swipe down), it resumes with null
                // and no files are selected.
                setOnCancelListener { continuation.resume(null) }
                // Add actions for each provider
                providers.forEach { source ->
                    addAction(source.imageRes, source.titleRes) {
                        // Resume with the selected source
                        continuation.resume(source)
                    }
                }
                if (hasActions())
                    show()
            }
        }

        val results = when (source) {
            // Camera yields a single Uri, wrapped so every source returns a list.
            UploadSource.CAMERA -> listOfNotNull(awaitSelection(cameraSource, activity))
            UploadSource.GALLERY -> awaitSelection(gallerySource, activity)
            UploadSource.FILE -> {
                // The shared picker keeps its mime type, so it is set before every launch.
                fileSource.mimeType = mimeType
                awaitSelection(fileSource, activity)
            }
            null -> emptyList()
        }

        return results
    }

}
