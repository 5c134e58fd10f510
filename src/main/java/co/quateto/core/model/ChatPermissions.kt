/*
 * Serializable set of per-chat permission flags; each defaults to false, so a flag missing from
 * decoded input is denied.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatPermissions(
    @JvmField val write: Boolean = false,
    @JvmField val invite: Boolean = false,
    @JvmField val kick: Boolean = false,
    @JvmField val transfer: Boolean = false,
    @JvmField val edit: Boolean = false,
    @JvmField val archive: Boolean = false,
    @JvmField val leave: Boolean = false,
    @JvmField val hide: Boolean = false,
    @JvmField val delete: Boolean = false,
)
