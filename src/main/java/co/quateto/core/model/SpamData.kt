/*
 * Gson model of one spam record, mapping snake_case JSON keys onto fields that each carry a
 * default.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName

data class SpamData(
    @SerializedName("normalized_phone") val normalizedPhone: String = "",
    @SerializedName("phone") val phone: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("id") val id: Int = 0,
)
