/*
 * Serializable pairing of a numeric id with a color value string.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.Serializable

@Serializable
class Color(
    @JvmField val id: Long,
    @JvmField val value: String
)
