/*
 * Serializable body that registers a device push token, sent under "push_token" with its platform.
 */
package co.quateto.core.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PushTokenRequest(
    @SerialName("push_token")
    val token: String,
    val platform: String,
)
