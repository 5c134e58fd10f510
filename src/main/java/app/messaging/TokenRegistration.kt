/*
 * Command carrying a token and a provider string for dispatch.
 */
package app.messaging

import app.bridge.ActionCommand

class TokenRegistration(
    val token: String,
    val provider: String
) : ActionCommand
