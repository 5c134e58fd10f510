/*
 * Request body holding one date_time, whose DateTime needs a contextual serializer registered at
 * runtime.
 */
package co.quateto.core.model.company

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class WelcomeCallRequest(
    @JvmField
    @Contextual
    @SerialName("date_time")
    val dateTime: DateTime
)
