package app.ui3

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.navigation.NavScreen
import app.res.ArrayIds
import app.res.StringIds
import app.res.StyleIds
import app.ui4.showSnackbar
import java.io.File
import java.util.UUID

/**
 * Reusable gallery/camera image picking flow for a screen.
 *
 * Wraps the Intent round-trip via startActivityForResult so the host screen
 * just needs to forward its onActivityResult callback and read the chosen
 * Uri out.
 */
class ImagePicker(private val quatetoScreen: NavScreen) {

    /**
     * Camera output target, kept until resultUri reads it and then cleared.
     */
    private var pendingUri: Uri? = null

    /**
     * Any failure here, such as creating the temp file, yields null.
     */
    private fun createImageUri(): Uri? = runCatching {
        val context = quatetoScreen.requireActivity().applicationContext
        val uuid = UUID.randomUUID().toString()
        val imagePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // A random UUID prefix keeps each capture in its own new file.
        val imageFile = File.createTempFile(uuid, ".jpg", imagePath)
        // This authority must match the FileProvider authority the app declares.
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", imageFile)
    }.getOrNull()

    private fun launchCamera() {
        pendingUri = createImageUri()
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the image to this Uri, so the result needs no data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri)
        // If no app handles the intent, a message is shown instead of launching.
        if (intent.resolveActivity(quatetoScreen.requireActivity().packageManager) != null) {
            quatetoScreen.startActivityForResult(intent, CAMERA_CODE)
        } else {
            quatetoScreen.view.showSnackbar(StringIds.NO_CAMERA_APP)
        }
    }

    private fun launchGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        if (intent.resolveActivity(quatetoScreen.requireActivity().packageManager) != null) {
            val chooser = Intent.createChooser(
                intent,
                quatetoScreen.requireActivity().getString(StringIds.IMAGE_SOURCE_DIALOG_GALLERY)
            )
            quatetoScreen.startActivityForResult(chooser, GALLERY_CODE)
        } else {
            quatetoScreen.view.showSnackbar(StringIds.NO_GALLERY_APP)
        }
    }

    /**
     * Forward `onActivityResult` callbacks here. Returns the picked Uri when
     * the request was ours and succeeded; null otherwise.
     */
    fun resultUri(requestCode: Int, resultCode: Int, data: Intent?): Uri? {
        // Request codes tell the two flows apart. Any other code or cancel gives null.
        val result = when {
            // Camera results come from pendingUri, not the returned intent.
            resultCode == Activity.RESULT_OK && requestCode == CAMERA_CODE -> pendingUri
            resultCode == Activity.RESULT_OK && requestCode == GALLERY_CODE && data != null -> data.data
            else -> null
        }
        // Cleared on every call, so a repeated call returns null for the camera.
        pendingUri = null
        return result
    }

    /**
     * Shows the camera/gallery source dialog and launches the chosen source
     * to a startActivityForResult on the host screen.
     */
    fun showSourceDialog() {
        val items = ArrayIds.IMAGE_SOURCES
        MaterialAlertDialogBuilder(quatetoScreen.requireActivity(), StyleIds.DIALOG_THEME)
            .setTitle(StringIds.IMAGE_SOURCE_DIALOG_TITLE)
            .setItems(items) { di, which ->
                when (which) {
                    // Indexes must follow the order of the entries in IMAGE_SOURCES.
                    0 -> launchCamera()
                    1 -> launchGallery()
                }
                di.dismiss()
            }.show()
    }

    companion object {

        /**
         * The two request codes must stay distinct for resultUri to route results.
         */
        const val CAMERA_CODE = 6235

        const val GALLERY_CODE = 6236
    }

}
