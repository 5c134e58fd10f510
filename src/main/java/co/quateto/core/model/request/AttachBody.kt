/*
 * Describes a file attachment by key, name, type and size; its type is named file_type under both
 * Gson and kotlinx serialization.
 */
package co.quateto.core.model.request

import com.google.gson.annotations.SerializedName
import com.belbero.model.attachment.AttachType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AttachBody(
    val key: String,
    val name: String,
    @field:SerializedName("file_type")
    @SerialName("file_type")
    val attachType: AttachType,
    val size: Long
)
