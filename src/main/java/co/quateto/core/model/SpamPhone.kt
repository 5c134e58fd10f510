/*
 * Gson model that wraps one phone number under the JSON key phone.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName

data class SpamPhone(
    @SerializedName("phone")
    val phone: String
)
