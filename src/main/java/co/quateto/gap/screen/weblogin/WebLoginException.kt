/*
 * An IllegalStateException subtype whose message defaults to null when omitted.
 */
package co.quateto.gap.screen.weblogin

class WebLoginException(message: String? = null) : IllegalStateException(message)
