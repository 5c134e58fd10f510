/*
 * Response listing the user ids whose assignment failed; when failed_user_ids is absent, the list
 * decodes as empty.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssignUsersResponse(
    @SerialName("failed_user_ids") val failedIds: List<Long> = emptyList()
)
