/*
 * Outgoing-call destination filter with a title resource and a string identifier. ALL carries a
 * null identifier, so code using the identifier must allow for no restriction.
 */
package co.quateto.analytics.model.filter

import resources.R

enum class OutgoingDestination(
    val titleRes: Int,
    val identifier: String?
) {
    CLIENTS(
        R.string.outgoing_destination_clients,
        "clients"
    ),
    CONTACTS(
        R.string.outgoing_destination_contacts,
        "contacts"
    ),
    ALL(
        R.string.outgoing_destination_all,
        null
    )
}
