/*
 * Holds an OAuthResponse together with a Bootstrap, which may be null.
 */
package co.quateto.core.model.request

import com.belbero.model.bootstrap.Bootstrap

class LoggedInOauthData(
    val oauth: OAuthResponse,
    val bootstrap: Bootstrap?
)
