/*
 * Gson model of a company for admin views, with its owner, employees, block and ban state and
 * deletion time; employees may be null and deletedAt null unless set.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class AdminCompany(
    @SerializedName("owner")
    val owner: AdminOwner,
    @SerializedName("is_blocked")
    val isBlocked: Boolean = false,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("id")
    val id: Long = 0L,
    @SerializedName("employees")
    val employees: List<AdminEmployee>?,
    @SerializedName("deleted_at")
    val deletedAt: DateTime? = null,
    @SerializedName("ban")
    val ban: String = ""
)
