/*
 * Defines an activity result contract that asks a camera app to write a photo into a
 * timestamp-named JPEG in the external cache. The contract answers with that file's Uri.
 */
package app.picker

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import app.files.FileStorage
import java.io.File
import org.joda.time.DateTime

class CameraCapture : ActivityResultContract<Unit, Uri?>() {
    private var outputUri: Uri? = null

    private fun createImageFile(context: Context) = File(
        context.externalCacheDir,
        "Cam_${DateTime().toString("yyyyMMdd-HHmmss")}_.jpg")

    override fun createIntent(context: Context, input: Unit) =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            outputUri = FileStorage.toFileUri(createImageFile(context))
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        }

    /**
     * Returns the Uri saved by the latest createIntent on this instance whatever the result code,
     * or null if createIntent has not run.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) = outputUri
}
