/*
 * Categories of feed entries, each tied to a drawable icon; UNKNOWN, CHATS and MESSAGES share the
 * chat icon.
 */
package co.quateto.core.model

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.res.DrawableIds

enum class FeedKind(
    @JvmField
    val iconRes: Int,
) {
    UNKNOWN(iconRes = DrawableIds.ic_feed_chat),
    CHATS(iconRes = DrawableIds.ic_feed_chat),
    FUNNEL(iconRes = DrawableIds.ic_feed_funnel),
    TASKS(iconRes = DrawableIds.ic_feed_task),
    MESSAGES(iconRes = DrawableIds.ic_feed_chat),
    CLIENTS(iconRes = DrawableIds.ic_feed_client),

    ;

    /**
     * Resolves iconRes through ContextCompat, which applies the context's theme; the result is
     * nullable because the lookup can return null.
     */
    fun iconDrawable(context: Context): Drawable? {
        return ContextCompat.getDrawable(context, iconRes)
    }
}
