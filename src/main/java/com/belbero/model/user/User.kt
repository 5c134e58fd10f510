/*
 * Holds one user as decoded from snake_case JSON keys through kotlinx.serialization, with a Gson
 * key also set on the status field, and derives display text from its immutable fields. Each
 * helper picks among contact fields in a fixed fallback order, reads group tag ids from the
 * property list, or builds avatar and last-seen text from Android string resources.
 */
package com.belbero.model.user

import android.content.Context
import com.belbero.R
import com.belbero.model.AvatarColor
import com.belbero.model.GlideImage
import com.belbero.model.Role
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import app.ui.formatRelative
import app.ui.normalizePhone
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class User(
    val id: Long,
    val name: String? = null,
    @SerialName("last_name")
    val lastName: String? = null,
    @SerialName("display_name")
    val displayName: String = "",
    val nickname: String? = null,
    val email: String? = null,
    @SerialName("phone_number")
    val phoneNumber: String? = null,
    val sip: String? = null,
    @SerialName("image_url")
    val imageUrl: String? = null,
    @SerialName("avatar_color")
    val avatarColor: AvatarColor = AvatarColor.DEFAULT,
    @SerialName("avatar_letters")
    val avatarLetters: String = "",
    @SerialName("last_seen")
    @Contextual
    val lastSeen: DateTime? = null,
    val suspended: Boolean = false,
    val confirmed: Boolean = false,
    @SerialName("company_id")
    val companyId: Long? = null,
    @SerialName("company_name")
    val companyName: String? = null,
    @SerialName("company_role")
    val companyRole: Role? = null,
    val department: String? = null,
    val properties: List<@Serializable(with = PropertyValueSerializer::class) PropertyValue> = emptyList(),
    val provider: String? = null,
    @SerialName("user_status")
    @field:SerializedName("user_status")
    val status: UserStatus? = null
) {
    /**
     * True whenever nickname is non-null, even if it is empty.
     */
    val isReal: Boolean
        get() = nickname != null

    /**
     * Only null is skipped, so an empty name is returned as is; with name null and nickname "ab",
     * the result is "ab".
     */
    fun shortName(): String = name ?: nickname ?: phoneNumber ?: sip ?: email ?: ""

    // Ids of the first multi-select property holding group tags
    fun tagsIds(): List<Long> {
        // Both checks run inside firstOrNull, so a group-tags property of another kind is passed
        // over rather than matched and then dropped by the cast.
        return (properties.firstOrNull {
            it is PropertyValue.MultiSelect && it.field == PropertyType.GROUP_TAGS
        } as? PropertyValue.MultiSelect)?.value
            ?: emptyList()
    }

    fun contact(context: Context): String {
        // Only the phone is checked for emptiness; sip and email are checked for null alone, so an
        // empty sip yields "".
        return if (!phoneNumber.isNullOrEmpty()) {
            formattedPhone()
        } else {
            // A nickname gets a leading "@", and the string resource covers the case where every
            // field is null.
            sip ?: email ?: nickname?.let { nickname ->
                "@$nickname"
            } ?: context.getString(R.string.user_contact_data_empty)
        }
    }

    /**
     * A null phone gives "" instead of null.
     */
    fun formattedPhone(): String =
        phoneNumber?.let { phone ->
            phone.normalizePhone()
        } ?: ""

    /**
     * Appends a space and the status emoji, or nothing when the status is null.
     */
    fun nameWithStatus(): String =
        displayName + (status?.let { " ${it.emoji}" } ?: "")

    /**
     * The order of branches sets precedence: online wins over suspended, and suspended wins over a
     * missing lastSeen.
     */
    fun lastOnline(context: Context, online: Boolean): String {
        return when {
            online -> context.getString(R.string.last_seen_date_online)
            suspended -> context.getString(R.string.last_seen_date_suspended)
            lastSeen == null -> context.getString(R.string.last_seen_date_never_unconfirmed)
            else -> context.getString(
                R.string.last_seen_date_offline,
                lastSeen.formatRelative(context)
            )
        }
    }

    fun glideImage(): GlideImage {
        // A null imageUrl becomes "", so the url is never null.
        return GlideImage(url = imageUrl ?: "", letters = avatarLetters, avatarColor = avatarColor)
    }

    // Unconfirmed users are shown by their nickname
    fun displayName(): String = if (confirmed) displayName else nickname ?: ""

    companion object {
        /**
         * A placeholder user whose id is -1 and whose other fields keep their defaults.
         */
        val empty = User(
            id = -1
        )
    }
}
