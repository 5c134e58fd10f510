/*
 * Client record decoded with kotlinx.serialization, plus helpers that read tag ids out of its
 * property values and build a one-line contact summary for display from phones and organization,
 * using Android string resources for the fallback texts.
 */
package com.belbero.model.contact

import android.content.Context
import com.belbero.model.AssignedUser
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Missing optional JSON keys fall back to the defaults below, so chatId and inboxId read -1 when
 * absent.
 */
@Serializable
data class Client(
    val id: Long,
    @SerialName("format_order_number") val formatOrderNumber: String,
    @SerialName("full_name") val fullName: String,
    val organization: Organization? = null,
    val address: String? = null,
    val additional: String? = null,
    @SerialName("created_at") @Contextual val createdAt: DateTime? = null,
    @SerialName("archived_at") @Contextual val archivedAt: DateTime? = null,
    val phones: List<String> = emptyList(),
    val emails: List<String> = emptyList(),
    @SerialName("preview_users") val previewUsers: List<AssignedUser> = emptyList(),
    @SerialName("users_count") val usersCount: Int = 0,
    @SerialName("user_id") val userId: Long,
    val properties: List<@Serializable(with = PropertyValueSerializer::class) PropertyValue> = emptyList(),
    val permissions: ClientPermissions? = null,
    @SerialName("chat_id") val chatId: Long = -1,
    @SerialName("inbox_id") val inboxId: Long = -1
) {

    // The formatted number carries a one-character prefix before the digits.
    fun orderNumber(): Int = formatOrderNumber.drop(1).toInt()

    /**
     * Only the first LIST_TAGS property is checked; if it is not a MultiSelect, or none exists,
     * the result is an empty list.
     */
    fun tagsIds(): List<Long> =
        (properties.firstOrNull { it.field == PropertyType.LIST_TAGS } as? PropertyValue.MultiSelect)?.value.orEmpty()

    /**
     * The first phone, or a placeholder when there are no phones, always leads; the organization
     * part follows only when showFirstPhone is true.
     */
    fun contactInfo(context: Context, showFirstPhone: Boolean = true): String = buildString {
        append(phones.firstOrNull() ?: context.getString(R.string.client_no_phone))
        if (showFirstPhone) {
            // Name wins over INN, so an organization with both filled shows only its name.
            val second = when {
                organization == null -> context.getString(R.string.client_no_organization)
                organization.name.isNotBlank() -> organization.name
                organization.inn.isNotBlank() -> context.getString(R.string.organization_inn, organization.inn)
                else -> null
            }
            // An organization with blank name and INN yields null, so no separator is appended.
            if (second != null) {
                append(" · ")
                append(second)
            }
        }
    }
}
