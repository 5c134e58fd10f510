package messenger

import com.bumptech.glide.request.RequestOptions

/**
 * Resources of the attachment items: `a` is the placeholder shown while an image loads (messenger.R
 * points it at this package's own `messenger_a`).
 */
object StringIds {
    val a = R.drawable.a
    val tint_active = R.color.tint_active
    val tint_inactive = R.color.tint_inactive
    val threadMessages = R.plurals.thread_messages
    /** How a chat image attachment is drawn: cropped to its shaped view. */
    val imageOption: RequestOptions = RequestOptions.centerCropTransform()
    val lightningTint = R.color.lightning_tint
    val defaultTint = R.color.tint_active
}
