/*
 * Item count and read flag for one inbox state.
 */
package com.belbero.model.inbox

import kotlinx.serialization.Serializable

/**
 * Decoding without read fails; a missing count becomes 0.
 */
@Serializable
class InboxMetaData(
    val count: Int = 0,
    val read: Boolean,
)
