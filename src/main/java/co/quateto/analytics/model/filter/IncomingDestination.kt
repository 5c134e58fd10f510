/*
 * Incoming-call destination filter with a title resource and a string identifier. ALL has a null
 * identifier, so callers must handle null where no destination restriction applies.
 */
package co.quateto.analytics.model.filter

import resources.R

enum class IncomingDestination(
    val titleRes: Int,
    val identifier: String?
) {
    VIRTUAL(
        R.string.incoming_destination_virtual,
        "virtual"
    ),
    PRIVATE(
        R.string.incoming_destination_private,
        "private"
    ),
    ALL(
        R.string.incoming_destination_all,
        null
    )
}
