/*
 * Optional organization request fields; serializeNulls, a transient field defaulting to false,
 * implements SerializeNullsProvider.
 */
package co.quateto.core.model

import app.parcel.SerializeNullsProvider

class OrganizationRequestBody(
    val id: Long? = null,
    val name: String? = null,
    val inn: String? = null,
    val properties: List<PropertyRequest>? = null,
    @Transient override val serializeNulls: Boolean = false
) : SerializeNullsProvider
