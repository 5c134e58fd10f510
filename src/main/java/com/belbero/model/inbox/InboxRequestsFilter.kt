/*
 * Models an inbox request filter as two serializable sets of string keys, channel types and extra
 * flags. The companion holds the known key strings and an empty default filter.
 */
package com.belbero.model.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxRequestsFilter(
    val channels: Set<String>,
    val additional: Set<String>,
) {

    /**
     * This is true only when both sets are empty, so a filter that holds only additional flags
     * still counts as non-empty.
     */
    val isEmpty get() = channels.isEmpty() && additional.isEmpty()

    companion object {
        // Additional
        const val mine = "mine"
        const val unread = "unread"
        const val noResponse = "without_response"

        // Channel type
        const val channel = "channel"
        const val avito = "avito"
        const val vk = "vk"
        const val whatsapp = "whatsapp"
        const val instagram = "instagram"
        const val telegram = "telegram"
        const val phone = "phone"
        const val email = "email"

        const val additional = "additional"

        // Default Filter
        val default = InboxRequestsFilter(emptySet(), emptySet())
    }
}
