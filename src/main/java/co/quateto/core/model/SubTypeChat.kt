/*
 * Chat subtypes that Gson and kotlinx.serialization both map to the same lowercase names, each
 * tied to a display string resource.
 */
package co.quateto.core.model

import android.content.Context
import androidx.annotation.StringRes
import app.res.StringIds
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SubTypeChat(@StringRes @JvmField val nameRes: Int) {
    @SerializedName("deal")
    @SerialName(value = "deal")
    DEAL(StringIds.deal),
    @SerializedName("thread")
    @SerialName(value = "thread")
    THREAD(StringIds.thread),
    @SerializedName("discussion")
    @SerialName(value = "discussion")
    DISCUSSION(StringIds.discussion);

    /**
     * Resolves nameRes through the given Context's resources, giving a display label distinct from
     * the built-in enum name.
     */
    fun name(context: Context): String = context.getString(nameRes)
}
