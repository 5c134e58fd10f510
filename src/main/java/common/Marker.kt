package common

/**
 * A type with no members; objects implement it only to be told apart by type.
 */
interface Marker
