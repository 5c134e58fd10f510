/*
 * Describes a partial inbox update in which every field defaults to null. The responsible user id
 * goes through InboxResponsibleSerializer, so -1 is sent as null.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InboxUpdateRequest(
    @Serializable(with = InboxResponsibleSerializer::class)
    @SerialName("responsible_user_id")
    val responsibleUserId: Long? = null,
    val status: RequestStatus? = null,
    val read: Boolean? = null,
)
