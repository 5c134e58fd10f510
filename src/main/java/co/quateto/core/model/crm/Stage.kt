/*
 * Serializable funnel stage whose tagName, colorId and funnelId fields use snake_case keys, and
 * color(context) resolves it to a color Int, preferring the server string.
 */
package co.quateto.core.model.crm

import android.content.Context
import res.AppColors
import androidx.core.content.ContextCompat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Stage(

    val id: Long,

    val name: String,

    @SerialName(value = "tag_name")
    val tagName: String,

    @SerialName(value = "color_id")
    val colorId: Long,

    val color: String = "",

    val sort: Int,

    @SerialName(value = "funnel_id")
    val funnelId: Long

) {

    fun color(context : Context) : Int {
        val serverColor = color
        // An empty color, which is also the default when the key is absent, falls back to
        // AppColors.DEFAULT_STAGE.
        return if(serverColor.isNotEmpty()) {
            // parseColor throws IllegalArgumentException for a non-empty string it cannot parse.
            android.graphics.Color.parseColor(
                serverColor
            )
        } else {
            ContextCompat.getColor(context, AppColors.DEFAULT_STAGE)
        }
    }

}
