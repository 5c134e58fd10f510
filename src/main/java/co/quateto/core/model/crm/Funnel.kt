/*
 * Serializable funnel model mapped from snake_case JSON keys, carrying stages, user previews and
 * an optional visible-property id list that isPropertyVisible checks.
 */
package co.quateto.core.model.crm

import com.belbero.model.AssignedUser
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Funnel(
    val id: Long,
    val name: String,
    val stages: List<Stage>,
    @SerialName("limited_by_plan") val limitedByPlan: Boolean,
    val favorite: Boolean,
    @SerialName("preview_users")
    val previewUsers: List<AssignedUser>,
    @SerialName("users_count")
    val usersCount: Int,
    @SerialName("custom_property_ids")
    val visiblePropertiesIds: List<Long>?,
) {
    // Without an explicit list every property is visible.
    fun isPropertyVisible(propertyId: Long): Boolean {
        // With [3, 7], property 7 is visible and 5 is not; an empty list hides all.
        return visiblePropertiesIds?.contains(propertyId) ?: true
    }
}
