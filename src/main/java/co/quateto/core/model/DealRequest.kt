/*
 * Serializable top-level payload grouping a deal with its related lists and note, each part
 * nullable and null by default.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

/**
 * Products and services share one item type; each property element is encoded through
 * PropertyRequestSerializer.
 */
@Serializable
class DealRequest(
    @JvmField val deal: DealRequestBody? = null,
    @JvmField val clients: List<DealClientRequestBody>? = null,
    @JvmField val organizations: List<DealOrganizationRequestBody>? = null,
    @JvmField val products: List<DealProductRequestBody>? = null,
    @JvmField val services: List<DealProductRequestBody>? = null,
    @JvmField val note: DealNoteRequestBody? = null,
    @JvmField val properties: List<@Serializable(with = PropertyRequestSerializer::class) PropertyRequest>? = null
)
