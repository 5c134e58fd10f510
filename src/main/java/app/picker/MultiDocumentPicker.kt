/*
 * Defines a contract that opens a chooser for picking one or more content items of a settable MIME
 * type and returns every chosen Uri. parseResult merges the single data Uri and all clip-data Uris
 * into an insertion-ordered set, so repeats are dropped and order is kept.
 */
package app.picker

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import app.files.StringIds
import java.util.UUID

class MultiDocumentPicker : ActivityResultContract<Unit, List<Uri>>() {
    private val instanceId = UUID.randomUUID()

    /**
     * Read inside createIntent, so it must be set before launching.
     */
    var mimeType = "*/*"

    override fun createIntent(context: Context, input: Unit): Intent =
        Intent.createChooser(
            Intent(Intent.ACTION_GET_CONTENT)
                .setType(mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
            context.getString(StringIds.filesTitle))

    override fun parseResult(resultCode: Int, intent: Intent?) =
        linkedSetOf<Uri>().apply {
            intent?.data?.let { add(it) }
            intent?.clipData?.let { clipData ->
                for (i in 0 until clipData.itemCount) {
                    add(clipData.getItemAt(i).uri)
                }
            }
        }.toList()

    /**
     * The random id tells instances apart in toString output.
     */
    override fun toString() = "${super.toString()}[$instanceId]"
}
