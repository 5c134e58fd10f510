/*
 * Serializable body listing member ids and group tag ids, the latter sent as group_tags.
 */
package co.quateto.core.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InviteMembersRequest(
    val members: List<Long>,
    @SerialName("group_tags") val groupTags: List<Long>
)
