/*
 * Holds optional payment and purchase details for kotlinx serialization; every field defaults to
 * null, so keys missing from the input are decoded as null.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake-case keys to the camelCase properties.
 */
@Serializable
data class PaymentCredentials(
    @SerialName("card_name") val cardName: String? = null,
    val email: String? = null,
    @SerialName("exp_date") val expDate: String? = null,
    @SerialName("payment_system") val paymentSystem: String? = null,
    val address: String? = null,
    @SerialName("company_name") val companyName: String? = null,
    val inn: String? = null,
    val provider: InappProvider? = null,
    @SerialName("user_id") val userId: Long? = null,
    @SerialName("purchase_token") val purchaseToken: String? = null
)
