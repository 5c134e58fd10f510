/*
 * Copies title, date, subtitle, duration, media id and URI from a bundle into session metadata,
 * adds bundled default artwork, and publishes the result on the given session.
 */
package app.media.session

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import co.quateto.gap.R

class MetadataUpdater {
    /**
     * This builder is reused across calls. Each call writes the same set of keys, so every key
     * from the previous call is replaced.
     */
    private val builder = MediaMetadataCompat.Builder()

    fun updateMetadata(
        metadataBundle: Bundle?,
        context: Context,
        mediaSession: MediaSessionCompat
    ) {
        val resources = context.resources
        // The same resource is decoded twice, once for the display icon and once for the album
        // art, giving two separate bitmaps.
        val artworkResId = R.drawable.default_artwork
        builder.putBitmap(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
            BitmapFactory.decodeResource(resources, artworkResId),
        )
        builder.putBitmap(
            MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
            BitmapFactory.decodeResource(resources, artworkResId),
        )
        // If the bundle is null or lacks the key, the text is stored as null.
        builder.putText(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
            metadataBundle?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
        )
        builder.putText(
            MediaMetadataCompat.METADATA_KEY_DATE,
            metadataBundle?.getString(MediaMetadataCompat.METADATA_KEY_DATE)
        )
        builder.putText(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
            metadataBundle?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
        )
        // Track number and track count are both fixed at 1, so every item is presented as a
        // one-track list.
        builder.putLong(
            MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
            1,
        )
        builder.putLong(
            MediaMetadataCompat.METADATA_KEY_NUM_TRACKS,
            1,
        )
        // Bundle.getLong already yields 0 for a missing key. The elvis operator covers a null
        // bundle.
        builder.putLong(
            MediaMetadataCompat.METADATA_KEY_DURATION,
            metadataBundle?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0,
        )
        builder.putString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
            metadataBundle?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID),
        )
        builder.putString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
            metadataBundle?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI),
        )
        // Building here snapshots the builder's current values into the metadata published to the
        // session.
        mediaSession.setMetadata(builder.build())
    }
}
