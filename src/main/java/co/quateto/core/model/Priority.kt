/*
 * Defines three priority levels, each tied to an index and to color, string and icon resources
 * that the helpers resolve through a Context.
 */
package co.quateto.core.model

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import app.res.ColorIds
import app.res.IconIds
import app.res.StringIds
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Priority(val index: Int, val colorRes: Int, val stringRes: Int, val iconRes: Int) {
    /**
     * Both kotlinx and Gson encode each level as a digit string from "1" to "3", not as the
     * constant's name.
     */
    @SerialName("1") @SerializedName("1") NORMAL(1, ColorIds.normalPriority, StringIds.normalPriority, IconIds.normalPriority),
    @SerialName("2") @SerializedName("2") IMPORTANT(2, ColorIds.importantPriority, StringIds.importantPriority, IconIds.importantPriority),
    @SerialName("3") @SerializedName("3") VERY_IMPORTANT(3, ColorIds.veryImportantPriority, StringIds.veryImportantPriority, IconIds.veryImportantPriority);

    fun color(context: Context) = ContextCompat.getColor(context, colorRes)

    /**
     * Takes the default color of the resource's color state list and falls back to black when that
     * list is null.
     */
    fun getPlainColor(context: Context): Int {
        val light = ContextCompat.getColorStateList(context, colorRes)?.defaultColor
        return light ?: Color.BLACK
    }

    fun icon(context: Context) = ContextCompat.getDrawable(context, iconRes)
    /**
     * A localized label; the enum's built-in name property still returns the constant's
     * identifier.
     */
    fun name(context: Context) = context.getString(stringRes)
}
