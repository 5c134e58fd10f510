/*
 * A serializable id and token pair, encoded under a fixed serial name instead of its class name.
 */
package co.quateto.gap.screen.weblogin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("co.quateto.gap.screen.weblogin.WebLoginClient.IdTokenData")
class IdTokenData(
    val id: Long,
    val token: String
)
