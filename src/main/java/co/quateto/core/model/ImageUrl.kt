/*
 * Identifies an image to load by its uri, attachment id and preset, where the preset sets the size
 * and quality sent as proxy parameters. Equality, hash code and key all use only the id and the
 * preset.
 */
package co.quateto.core.model

import android.net.Uri
import com.belbero.model.attachment.Attach
import app.ui.hashCodeOf

class ImageUrl(
    @JvmField val uri: Uri,
    @JvmField val id: Long,
    @JvmField val preset: ImagePreset,
) {
    /**
     * Built from the same two fields that equals compares, so id 7 with GALLERY gives "7_GALLERY".
     */
    @JvmField val key = "${id}_${preset.name}"

    companion object {
        fun forAttach(attach: Attach) = ImageUrl(Uri.parse(attach.url), attach.id, ImagePreset.ATTACH)
        fun forGallery(attach: Attach) = ImageUrl(Uri.parse(attach.url), attach.id, ImagePreset.GALLERY)
    }

    // The uri is left out on purpose: two urls match by id and preset only.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ImageUrl) return false
        if (id != other.id || preset != other.preset) return false
        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, so equal urls always share a hash code.
        return hashCodeOf(id, preset)
    }

    override fun toString(): String {
        return "ImageUrl(uri=$uri, id=$id, preset=$preset)"
    }

    enum class ImagePreset(
        val size: Int,
        val quality: Int,
        val format: String,
    ) {
        /**
         * ATTACH gives the proxy parameters "488x,jpeg,q80", and GALLERY gives "1280x,jpeg,q90".
         */
        ATTACH(488, 80, "jpeg"),
        GALLERY(1280, 90, "jpeg"),
        ;

        // A size of -1 leaves the size part out.
        fun imageProxyParameters() = listOfNotNull(
            size.takeIf { it != -1 }?.toString()?.let { "${it}x" },
            "jpeg",
            "q$quality",
        ).joinToString(",")

        override fun toString(): String {
            return "ImagePreset(size=$size, quality=$quality, format=$format)"
        }
    }
}
