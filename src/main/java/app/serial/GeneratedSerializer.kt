package app.serial

import kotlinx.serialization.KSerializer

/**
 * Serializer that exposes the serializers of its elements and of its type parameters.
 */
internal interface GeneratedSerializer<T> : KSerializer<T> {
    /**
     * Serializers of the elements of [T].
     */
    fun childSerializers(): Array<KSerializer<*>>

    /**
     * Serializers of the type parameters of [T]; none by default.
     */
    fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
