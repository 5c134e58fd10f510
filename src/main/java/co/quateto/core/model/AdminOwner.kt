/*
 * Gson model of a company owner; its id is an Int, unlike the Long ids used for companies and
 * employees.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName

data class AdminOwner(
    @SerializedName("phone_number")
    val phoneNumber : String = "",
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("email")
    val email:String = ""
)
