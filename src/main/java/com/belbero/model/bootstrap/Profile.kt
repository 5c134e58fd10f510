/*
 * Holds a user's profile as decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties; every property except id has a default, so absent keys decode to those
 * defaults.
 */
package com.belbero.model.bootstrap

import com.belbero.model.Role
import com.belbero.model.company.CompanySettings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Profile(val id: Long,
                   val role: Role = Role.USER,
                   val jwt: String = "",
                   @SerialName("in_company") val inCompany: Boolean = false,
                   val token: String = "",
                   @SerialName("workspace_ids") val workspaceIds: MutableList<String>? = mutableListOf(),
                   val blocking: Blocking? = null,
                   @SerialName("support_chat") val supportChat: SupportChat? = null,
                   @SerialName("feedback_chat_id") val feedbackChatId: Long? = null,
                   @SerialName("company_id") val companyId: Long? = null,
                   @SerialName("company_settings") val companySettings: CompanySettings = CompanySettings(),
                   @SerialName("visible_sections") val visibleSections: VisibleSections? = null,
                   @SerialName("confirmation_url") val confirmationUrl: String? = null) {

    companion object {
        /**
         * Placeholder with id -1 and every other property at its default, so its role is USER.
         */
        val empty = Profile(id = -1)
    }

    /**
     * Recomputed from role on each access and has no backing field, so it is not serialized.
     */
    val isAdmin
        get() = role == Role.ADMIN

    val isUser
        get() = role == Role.USER
}
