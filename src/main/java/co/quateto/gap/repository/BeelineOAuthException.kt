/*
 * An IllegalStateException subtype with no message, recognised only by type.
 */
package co.quateto.gap.repository

class BeelineOAuthException: IllegalStateException()
