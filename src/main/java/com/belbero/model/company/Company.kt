/*
 * Serializable company record in which only id is required and every other field defaults to null
 * when absent; the two DateTime fields need a contextual serializer registered in the serializers
 * module.
 */
package com.belbero.model.company

import com.belbero.model.AbstractGlideImage
import com.belbero.model.NoPlaceholderImage
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Company(
    val id: Long,
    val name: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("next_payment_at") @Contextual val nextPaymentAt: DateTime? = null,
    @SerialName("trial_end_at") @Contextual val trialEndAt: DateTime? = null,
    @SerialName("referral_token") val referralToken: String? = null,
    @SerialName("source_kind") val sourceKind: String? = null,
) {

    fun glideImage(): AbstractGlideImage {
        // Always returns an image object, passing an empty string when imageUrl is null.
        return NoPlaceholderImage(imageUrl ?: "")
    }

    companion object {
        /**
         * Has id -1, with every other field left at its null default.
         */
        val empty: Company = Company(-1)
    }
}
