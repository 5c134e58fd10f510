/*
 * A virtual phone number with its creation time and an optional archive time.
 */
package co.quateto.core.model

import org.joda.time.DateTime

data class VirtualPhone(
    val id: Long,
    val name: String?,
    val phoneNumber: String,
    val createdAt: DateTime,
    val archivedAt: DateTime?
)
