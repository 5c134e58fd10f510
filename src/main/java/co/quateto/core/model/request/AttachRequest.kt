/*
 * Carries the same attachment fields as AttachBody, but only kotlinx serialization maps fileType
 * to file_type here.
 */
package co.quateto.core.model.request

import com.belbero.model.attachment.AttachType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AttachRequest(
    val name: String,
    val key: String,
    val size: Long,
    @SerialName("file_type")
    val fileType: AttachType
)
