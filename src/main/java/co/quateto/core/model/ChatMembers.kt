/*
 * Serializable chat membership: member users plus tags, with the tags serialized under the
 * group_tags key.
 */
package co.quateto.core.model

import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatMembers(val members: List<User>, @SerialName("group_tags")val groupTags: List<Tag>)
