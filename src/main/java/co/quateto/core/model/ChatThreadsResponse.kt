/*
 * Serializable response whose JSON "records" array decodes into the chats list.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatThreadsResponse(
    @SerialName("records") @JvmField val chats: List<Chat>,
)
