/*
 * Writes a singleton as a structure with no elements. Reading that structure back returns the
 * instance held by the serializer, so identity is kept. The descriptor is built lazily with kind
 * OBJECT and the stored annotations.
 */
package app.serial

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a singleton object as an empty structure and always deserializes to the same instance.
 */
@OptIn(InternalSerializationApi::class)
internal class ObjectSerializer<T>(serialName: String, private val objectInstance: T) : KSerializer<T> {
    private var annotations: List<Annotation> = emptyList()

    /**
     * In PUBLICATION mode, concurrent first reads may each build a descriptor, but all of them see
     * the single published value.
     */
    private val descriptorLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        buildSerialDescriptor(serialName, StructureKind.OBJECT) {
            annotations = this@ObjectSerializer.annotations
        }
    }

    override val descriptor: SerialDescriptor by descriptorLazy

    override fun serialize(encoder: Encoder, value: T) {
        // Nothing is written between begin and end, so in JSON the object appears as {}.
        encoder.beginStructure(descriptor).endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): T {
        decoder.beginStructure(descriptor).endStructure(descriptor)
        return objectInstance
    }
}
