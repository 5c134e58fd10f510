package com.belbero.networking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

/**
 * The validation errors of a failed API response, read from its `{"errors": [...]}` body.
 *
 * Reads as the list of its [errors].
 */
@Serializable
data class ApiErrors(
    val errors: List<ApiError>,
) : List<ApiError> by errors

/**
 * One API validation error.
 *
 * @param field The path of the rejected field, e.g. "user.email" (the JSON "key").
 * @param value The rejected value, if the server sends it back.
 * @param message The text to show for the error.
 * @param code The error code, e.g. "taken".
 * @param details The JSON "payload" of the error, kept as its raw JSON text.
 */
@Serializable
data class ApiError(
    @SerialName("key")
    val field: String,
    val value: String? = null,
    val message: String,
    val code: String,
    @SerialName("payload")
    @Serializable(with = JsonTextSerializer::class)
    val details: String? = null,
)

/**
 * Keeps any JSON value as its JSON text, and writes that text back as JSON.
 */
object JsonTextSerializer : KSerializer<String> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.belbero.networking.JsonText", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String =
        (decoder as? JsonDecoder)?.decodeJsonElement()?.toString() ?: decoder.decodeString()

    override fun serialize(encoder: Encoder, value: String) {
        if (encoder is JsonEncoder) {
            encoder.encodeJsonElement(Json.parseToJsonElement(value))
        } else {
            encoder.encodeString(value)
        }
    }
}
