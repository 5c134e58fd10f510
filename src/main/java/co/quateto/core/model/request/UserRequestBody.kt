/*
 * Holds user profile fields for a request body; each field defaults to null, so any subset of them
 * may be set.
 */
package co.quateto.core.model.request

import co.quateto.core.model.PropertyRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import app.parcel.SerializeNullsProvider

@Serializable
class UserRequestBody(
    val name: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val nickname: String? = null,
    val email: String? = null,
    @SerialName("phone_number") val phoneNumber: String? = null,
    val department: String? = null,
    val properties: List<PropertyRequest>? = null,
    @SerialName("group_tags") val groupTags: List<GroupTagRequest>? = null,
    @Transient override val serializeNulls: Boolean = false
) : SerializeNullsProvider
