/*
 * An IllegalStateException subtype passing its possibly null message to the parent.
 */
package co.quateto.gap.repository

class BeelineOAuthInternalException(message: String?) : IllegalStateException(message)
