/*
 * Holds a tag as read from JSON with snake_case keys. The @Contextual timestamps need a DateTime
 * serializer registered with the decoding Json instance.
 */
package com.belbero.model.tag

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Tag(
    val id: Long,
    val name: String,
    @SerialName("color")
    val color: String,
    @SerialName("color_id")
    val colorId: Long,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime,
    @SerialName("updated_at")
    @Contextual
    val updatedAt: DateTime?,
    @SerialName("relations_count")
    val count: Int
) {

    /**
     * An empty string falls back to the colorIcon resource. Any other string goes to
     * Color.parseColor, which throws on unreadable formats, so "#FF0000" gives opaque red.
     */
    fun color(context: Context) = color.run {
        when {
            isNotEmpty() -> Color.parseColor(color)
            else -> ContextCompat.getColor(
                context,
                R.color.colorIcon
            )
        }
    }

}
