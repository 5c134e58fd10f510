/*
 * Holds an email together with an OAuthProvider, which may be null.
 */
package co.quateto.core.model.request

class EmailTakenErrorPayload(
    val email: String,
    val provider: OAuthProvider?
)
