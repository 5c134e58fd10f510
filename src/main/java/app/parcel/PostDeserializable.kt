package app.parcel

/**
 * Implemented by types that need some processing after they are deserialized
 */
interface PostDeserializable {

    /**
     * Invoked after deserialization, when all fields have already been restored.
     */
    fun postDeserialization()
}
