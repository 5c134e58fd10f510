package co.quateto.core.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body for adding responsible users.
 */
@Serializable
class AddResponsibleRequest(
    @SerialName("responsible_user_ids")
    val ids: List<Long>
)
