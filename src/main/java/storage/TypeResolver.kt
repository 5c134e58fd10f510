package storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContract

/**
 * "Save as": takes the URI of a stored file and lets the user choose where a copy goes. The
 * document type offered is resolved from the file's extension; the result is the chosen
 * destination, or null when the user backs out.
 */
class TypeResolver : ActivityResultContract<Uri, Uri?>() {

    override fun createIntent(context: Context, input: Uri): Intent {
        val extension = MimeTypeMap.getFileExtensionFromUrl(input.toString())
        // A file whose type is unknown is offered as any type.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
        return Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_TITLE, input.lastPathSegment)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
}
