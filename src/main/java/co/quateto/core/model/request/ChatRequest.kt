/*
 * Request body that places a ChatData under the JSON key "chat".
 */
package co.quateto.core.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    @SerialName("chat") val data: ChatData
)
