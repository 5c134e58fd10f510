/*
 * kotlinx.serialization request body listing the user ids to assign, sent as user_ids.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssignUsersRequest(
    @SerialName("user_ids") val userIds: List<Long>
)
