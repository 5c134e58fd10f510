/*
 * Holds one mail account's login, IMAP server and port, active and private flags, and owning user
 * id.
 */
package co.quateto.core.model.email

class EmailAccount(
    @JvmField val id: Long,
    @JvmField val login: String,
    @JvmField val imapServer: String?,
    @JvmField val imapPort: String?,
    @JvmField val isActive: Boolean,
    @JvmField val `private`: Boolean,
    @JvmField val userId: Long,
)
