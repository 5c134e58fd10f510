/*
 * Carries a user id, a token and a flag marking a new account.
 */
package co.quateto.core.model.request

class OAuthResponse(
    val userId: Long,
    val token: String,
    val isNew: Boolean,
)
