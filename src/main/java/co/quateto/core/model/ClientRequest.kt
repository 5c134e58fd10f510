/*
 * Assembles a client request body through two factories, create and organizationOnly, because the
 * constructor is private. Both factories pass organization data through organizationBody, which
 * keeps either a positive id or the name and inn. The query methods read the finished body, which
 * cannot be changed.
 */
package co.quateto.core.model

import app.parcel.SerializeNullsProvider
import com.belbero.model.properties.PropertyType

class ClientRequest private constructor(private val client: ClientRequestBody) {

    /**
     * Gives false when a positive organization id was given, because organizationBody then drops
     * the name and inn.
     */
    fun hasNewOrganization(): Boolean {
        return !client.clientOrganization?.name.isNullOrBlank() || !client.clientOrganization?.inn.isNullOrBlank()
    }

    /**
     * Only the first LIST_TAGS property is checked, and a later one with a value is ignored.
     */
    fun hasTags(): Boolean {
        return client.properties?.firstOrNull { it.field == PropertyType.LIST_TAGS }?.value != null
    }

    /**
     * inboxContacts is not checked, so a request with only inbox contacts counts as empty.
     */
    fun isEmpty(): Boolean {
        return client.id == null &&
                client.fullName == null &&
                client.clientOrganization == null &&
                client.address == null &&
                client.additional == null &&
                client.phones == null &&
                client.emails == null &&
                client.properties == null
    }

    companion object {
        fun create(
            organizationId: Long? = null,
            fullName: String? = null,
            clientOrganizationId: Long? = null,
            clientOrganizationName: String? = null,
            inn: String? = null,
            address: String? = null,
            additional: String? = null,
            phones: List<String>? = null,
            emails: List<String>? = null,
            properties: List<PropertyRequest>? = null,
            inboxContacts: List<Long>? = null,
        ): ClientRequest {
            val organizationBody = organizationBody(
                id = clientOrganizationId,
                name = clientOrganizationName,
                inn = inn,
            )

            // Empty lists become null; otherwise blank entries are dropped. For example, ["a", "
            // "] becomes ["a"], but [" "] becomes an empty list, not null.
            val sanitizedPhones = phones?.takeIf { it.isNotEmpty() }?.filterNot { it.isBlank() }
            val sanitizedEmails = emails?.takeIf { it.isNotEmpty() }?.filterNot { it.isBlank() }
            val sanitizedProperties = properties?.takeIf { it.isNotEmpty() }

            // organizationId becomes the body's id, and inboxContacts is passed through unchanged.
            val clientBody = ClientRequestBody(
                id = organizationId,
                fullName = fullName,
                clientOrganization = organizationBody,
                address = address,
                additional = additional,
                phones = sanitizedPhones,
                emails = sanitizedEmails,
                properties = sanitizedProperties,
                inboxContacts = inboxContacts,
            )

            return ClientRequest(clientBody)
        }

        /**
         * Returns null when id is null and name and inn are both blank. Id 5 with name "X" gives
         * id 5 and name null. Id 0 with name "X" gives id null and name "X".
         */
        private fun organizationBody(
            id: Long? = null,
            name: String? = null,
            inn: String? = null,
        ): OrganizationRequestBody? {
            if (id == null && name.isNullOrBlank() && inn.isNullOrBlank()) return null

            val resolvedId = id?.takeIf { it > 0 }
            val resolvedName = name.takeIf { resolvedId == null }
            val resolvedInn = inn.takeIf { resolvedId == null }

            return OrganizationRequestBody(
                id = resolvedId,
                name = resolvedName,
                inn = resolvedInn,
            )
        }

        /**
         * Without any organization data, falls back to an all-null organization body with
         * serializeNulls true, so clientOrganization is never null here.
         */
        fun organizationOnly(
            id: Long? = null,
            name: String? = null,
            inn: String? = null,
        ): ClientRequest = ClientRequest(
            ClientRequestBody(
                clientOrganization = organizationBody(
                    id = id,
                    name = name,
                    inn = inn,
                ) ?: OrganizationRequestBody(
                    serializeNulls = true,
                ),
            ),
        )
    }

    /**
     * serializeNulls is marked transient, so field-based serializers skip the flag itself; it
     * defaults to false.
     */
    private class ClientRequestBody(
        val id: Long? = null,
        val fullName: String? = null,
        val clientOrganization: OrganizationRequestBody? = null,
        val address: String? = null,
        val additional: String? = null,
        val phones: List<String>? = null,
        val emails: List<String>? = null,
        val properties: List<PropertyRequest>? = null,
        val inboxContacts: List<Long>? = null,
        @Transient override val serializeNulls: Boolean = false,
    ): SerializeNullsProvider
}
