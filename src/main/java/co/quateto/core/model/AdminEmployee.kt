/*
 * Gson model of one employee for admin views: role, flag, phone, deletion time and token.
 * companyRole and deletedAt are nullable, and the other fields default to empty or zero.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class AdminEmployee(
    @SerializedName("full_name")
    val fullName:String = "",
    @SerializedName("company_role")
    val companyRole:String? = null,
    @SerializedName("flagged")
    val flagged:Boolean = false,
    @SerializedName("phone_number")
    val phoneNumber:String = "",
    @SerializedName("id")
    val id: Long = 0L,
    @SerializedName("deleted_at")
    val deletedAt: DateTime? = null,
    @SerializedName("token")
    val token: String = "",

    )
