/*
 * Serializable holder of InboxMetaData for each of four inbox states.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * inProgress is read and written under the serialized key in_work.
 */
@Serializable
class InboxMeta(
    val incoming: InboxMetaData,
    @SerialName("in_work") val inProgress: InboxMetaData,
    val closed: InboxMetaData,
    val snoozed: InboxMetaData,
)
