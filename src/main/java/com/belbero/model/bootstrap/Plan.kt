/*
 * Serializable plan record that maps snake_case JSON keys to camelCase properties through
 * SerialName; only id is required, and other absent fields take their defaults.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Plan(
    val id: Long,
    val features: List<String> = emptyList(),
    val name: String = "",
    val description: String? = null,
    @SerialName("funnels_limit") val funnelsLimit: Int? = null,
    val price: Int = 0,
    @SerialName("feature_names") val featureNames: List<String>? = null,
    @SerialName("default") val default: Boolean = false,
    val sku: String? = "",
    @SerialName("promo_description") val promoDescription: String? = null,
    @SerialName("additional_license_price") val additionalLicensePrice: Int = 0,
) {
    companion object {
        /**
         * Shared placeholder plan with id -1 and every other field at its default.
         */
        val empty = Plan(id = -1)
    }
}
