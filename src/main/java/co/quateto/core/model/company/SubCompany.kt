/*
 * Serializable sub-company record with its user and an optional image URL and grant time;
 * granted_at needs a contextual DateTime serializer registered at runtime.
 */
package co.quateto.core.model.company

import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class SubCompany(
    val id: Long,
    val name: String,

    @SerialName("image_url")
    val imageUrl: String?,

    @Contextual
    @SerialName("granted_at")
    val grantedAt: DateTime?,

    val user: User
)
