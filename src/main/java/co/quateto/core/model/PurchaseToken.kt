/*
 * Carries a purchase token, sent under the key purchase_token.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PurchaseToken(
    @SerialName("purchase_token") val purchaseToken: String
)
