/*
 * A private constructor means instances come only from create, which wraps optional id, name, inn
 * and properties in one body.
 */
package co.quateto.core.model

class OrganizationRequest private constructor(val organization: OrganizationRequestBody) {

    companion object {
        fun create(
            id: Long? = null,
            name: String? = null,
            inn: String? = null,
            properties: List<PropertyRequest>? = null,
        ) = OrganizationRequest(
            OrganizationRequestBody(id, name, inn, properties)
        )
    }
}
