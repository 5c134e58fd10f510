/*
 * Wraps one MessageBody under a top-level message key.
 */
package co.quateto.core.model.request

import kotlinx.serialization.Serializable

@Serializable
class MessageRequest(
    val message: MessageBody,
)
