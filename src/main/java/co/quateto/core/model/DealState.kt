/*
 * Lists the deal states, with each one tied to a string resource for its title. The same wire
 * names are used by both kotlinx serialization and Gson. A companion helper returns the states in
 * declaration order and can leave out ARCHIVED.
 */
package co.quateto.core.model

import android.content.Context
import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import resources.StringResources

@Serializable
enum class DealState(@StringRes val titleRes: Int) {
    /**
     * Serial names (kotlinx and Gson, which reads socket events) are the wire values, so renaming a
     * constant leaves the format unchanged.
     */
    @SerialName("working")
    @SerializedName("working")
    WORKING(StringResources.deal_state_working),

    /**
     * Both annotations must change together, or the two parsers would disagree on the wire value.
     */
    @SerialName("successful")
    @SerializedName("successful")
    SUCCESSFUL(StringResources.deal_state_successful),

    @SerialName("failed")
    @SerializedName("failed")
    FAILED(StringResources.deal_state_failed),

    @SerialName("archived")
    @SerializedName("archived")
    ARCHIVED(StringResources.deal_state_archived);

    /**
     * Looks up titleRes in the given context, so the text follows that context's locale.
     */
    fun title(context: Context): String = context.getString(titleRes)

    companion object {
        // Builds a new mutable copy of all constants in declaration order. For example,
        // showArchived = false gives WORKING, SUCCESSFUL, FAILED, and true gives all four.
        fun values(showArchived: Boolean): List<DealState> = values().asList().toMutableList().apply {
            if (!showArchived)
                remove(ARCHIVED)
        }
    }
}
