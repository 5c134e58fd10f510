/*
 * Pairs a normalized phone with its id and an optional matching client.
 */
package co.quateto.core.model

import com.belbero.model.contact.Client

class ClientPhoneTrackable(
    val id: Long,
    val normalizedPhone: String,
    val client: Client?,
)
