/*
 * Builds an info push notification from a string data map. The companion create checks the
 * required fields, and buildNotification lays out either a picture style or a long-text style
 * depending on whether an image URL was given. createContentIntent turns the optional link into a
 * MainActivity deeplink intent, and shared builder setup comes from configureBuilder in
 * BaseNotificationBuilder.
 */
package app.notifications2

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import co.quateto.core.MainActivity
import app.notification.BaseNotificationBuilder
import app.parcel.GlideHolder
import app.parcel.OptionalTypeHolder
import app.parcel.parse

class InfoNotification private constructor(
    private val analyticsCode: String?,
    private val title: String,
    private val text: String,
    private val imageUrl: String?,
    private val linkUrl: String?,
) : BaseNotificationBuilder() {

    override suspend fun buildNotification(context: Context): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL).configureBuilder(context).apply {
            setContentTitle(title)
            setContentText(text)

            // try to load image
            if (imageUrl != null) {
                // Suspends while the bitmap loads; the same bitmap serves as both the expanded
                // picture and the collapsed large icon, and a null big large icon keeps that icon
                // out of the expanded view.
                val image = GlideHolder.loadSimpleBitmap(imageUrl)
                setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null as Bitmap?)
                    .setSummaryText(text))
                setLargeIcon(image)
            } else {
                // Without an image, the whole text shows when expanded, under the same title.
                setStyle(NotificationCompat.BigTextStyle()
                    .bigText(text)
                    .setBigContentTitle(title))
            }
        }
        return builder.build()
    }

    override fun createContentIntent(context: Context): Intent {
        if (linkUrl != null) {
            // Each step can fall through: an unparsable link, or one that parse() maps to no
            // deeplink, ends at the default MainActivity intent with a new OptionalTypeHolder.
            val uri = Uri.parse(linkUrl)
            if (uri != null) {
                val deeplink = uri.parse()
                if (deeplink != null) {
                    return MainActivity.createIntent(context, deeplink)
                }
            }
        }
        return MainActivity.createIntent(context, OptionalTypeHolder())
    }

    override fun getNotificationId(): Int {
        // Every notification without analytics_code gets id 0; otherwise the id is the code's
        // string hash, so equal codes give equal ids.
        return analyticsCode?.hashCode() ?: 0
    }

    override fun getChannelId(): String = "info"

    companion object {
        /**
         * Public because SimpleInfoNotification posts on this channel too.
         */
        const val CHANNEL = "INFO_CHANNEL_2"

        /**
         * Returns null when text or title is missing; analytics_code, image_url and link_url are
         * optional and stay null when absent.
         */
        fun create(data: Map<String, String>): InfoNotification? {
            val analyticsCode = data["analytics_code"]
            val text = data["text"] ?: return null
            val title = data["title"] ?: return null
            val imageUrl = data["image_url"]
            val linkUrl = data["link_url"]
            return InfoNotification(
                analyticsCode = analyticsCode,
                title = title,
                text = text,
                imageUrl = imageUrl,
                linkUrl = linkUrl
            )
        }
    }
}
