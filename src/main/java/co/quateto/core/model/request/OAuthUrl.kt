/*
 * Holds a single authorization URI string for an OAuth flow.
 */
package co.quateto.core.model.request

class OAuthUrl(
    val authorizationUri: String,
)
