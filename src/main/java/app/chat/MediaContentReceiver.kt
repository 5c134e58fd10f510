package app.chat

import android.net.Uri
import android.view.View
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener

/**
 * Takes the images and files pasted or dropped into a text field: their uris go to [onMedia], and
 * the rest (plain text) is left for the field itself.
 */
class MediaContentReceiver(private val onMedia: (List<Uri>) -> Unit) : OnReceiveContentListener {

    override fun onReceiveContent(view: View, payload: ContentInfoCompat): ContentInfoCompat? {
        val split = payload.partition { it.uri != null }
        val media = split.first ?: return split.second
        val clip = media.clip
        onMedia((0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri })
        return split.second
    }

    companion object {
        /** The content types the receiver takes. */
        val mimeTypes = arrayOf("image/*", "video/*", "application/*")
    }
}
