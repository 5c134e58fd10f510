/*
 * Holds chat fields for serialization; every field except name defaults to null, and the id lists
 * use the keys member_ids and group_tag_ids.
 */
package co.quateto.core.model.request

import co.quateto.core.model.SubTypeChat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatData(
    val name: String?,
    val type: SubTypeChat? = null,
    @SerialName("member_ids")
    val memberIds: List<Long>? = null,
    @SerialName("group_tag_ids")
    val groupTagIds: List<Long>? = null,
    val channel: Boolean? = null
)
