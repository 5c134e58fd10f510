/*
 * Serializable holder for a list of Color values read from the "colors" key.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.Serializable

@Serializable
class FunnelsMeta(
    val colors: List<Color>,
)
