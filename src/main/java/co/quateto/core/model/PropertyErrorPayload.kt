/*
 * Holds only a property's Long id, exposed to Java as a field.
 */
package co.quateto.core.model

class PropertyErrorPayload(
    @JvmField val id: Long
)
