/*
 * Holds a billing receipt decoded with kotlinx.serialization: snake_case JSON keys map to
 * properties by SerialName, and the Joda DateTime fields need a contextual serializer registered
 * in the Json module. Prices and counts default to 0 when absent, but license counts stay nullable
 * so availableLicenses() can tell a missing value from zero.
 */
package co.quateto.core.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Under default Json settings, trialEndAt and nextPaymentAt have no default value, so JSON lacking
 * either key fails to decode even though both accept null.
 */
@Serializable
data class Receipt(
    @SerialName("trial_end_at")
    @Contextual
    val trialEndAt: DateTime?,
    @SerialName("next_payment_at")
    @Contextual
    val nextPaymentAt: DateTime?,
    @SerialName("status_text")
    val statusText: String? = null,
    @SerialName("current_price")
    val currentPrice: Int = 0,
    @SerialName("success_payment")
    val successPayment: Boolean? = null,
    @SerialName("next_payment_bonus_price")
    val nextPaymentBonusPrice: Int = 0,
    @SerialName("licenses_available")
    val availableLicenses: Int? = null,
    @SerialName("licenses_total")
    val totalLicenses: Int? = null,
    @SerialName("licenses_used")
    val usedLicenses: Int? = null,
    @SerialName("additional_licenses")
    val additionalLicenses: Int = 0,
    @SerialName("additional_licenses_total_price")
    val additionalLicensesPrice: Int = 0,
    @SerialName("whatsapp_accounts_count")
    val whatsappAccounts: Int = 0,
    @SerialName("whatsapp_total_price")
    val whatsappPrice: Int = 0,
    @SerialName("next_payment_price")
    val nextPaymentPrice: Int = 0
) {

    // A missing license count means no limit.
    fun availableLicenses(): Int {
        // A null count becomes Int.MAX_VALUE, so a check like needed <= availableLicenses() passes
        // for any request, while a stored 0 stays 0.
        return availableLicenses ?: Int.MAX_VALUE
    }

}
