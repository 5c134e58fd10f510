/*
 * Decodes an object of string keys and values into a Map by delegating to the standard map
 * serializer, whose descriptor it reuses so formats treat it as an ordinary map.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object S3Serializer : KSerializer<Map<String, String>> {

    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    // Encodes nothing; only decoding is implemented.
    override fun serialize(encoder: Encoder, value: Map<String, String>) {
    }

    /**
     * Returns the map exactly as the delegate builds it, without transforming or filtering
     * entries.
     */
    override fun deserialize(decoder: Decoder): Map<String, String> {
        return mapSerializer.deserialize(decoder)
    }

}
