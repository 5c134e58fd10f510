package app.parcel

/**
 * Exposes whether null values are written out when serializing.
 */
interface SerializeNullsProvider {
    /**
     * True if null fields should be included when serializing,
     * false if they should be left out.
     */
    val serializeNulls: Boolean
}
