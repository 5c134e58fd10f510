/*
 * Holds an organization record decoded by kotlinx.serialization, where snake_case JSON keys map to
 * these properties. Fields with defaults may be missing from the input. Two helpers turn the name
 * and inn into display text using string resources.
 */
package com.belbero.model.contact

import android.content.Context
import com.belbero.R
import com.belbero.model.AssignedUser
import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Decoding createdAt needs a DateTime serializer registered as contextual, and each properties
 * element is decoded with PropertyValueSerializer.
 */
@Serializable
data class Organization(

    val id: Long,

    val name: String,

    val inn: String,

    @SerialName("users_count")
    val usersCount: Int = 0,

    val properties: List<@Serializable(with = PropertyValueSerializer::class) PropertyValue> = emptyList(),

    @SerialName("preview_users")
    val previewUsers: List<AssignedUser> = emptyList(),

    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime? = null,

    val user: User? = null,

    @SerialName("last_clients")
    val lastClients: List<Client> = emptyList(),

) {

    /**
     * A whitespace-only inn such as "  " counts as blank and gets the no-inn text. Any other value
     * is inserted into the organization_inn format string.
     */
    fun innOrPlaceholder(context: Context): String {
        return if (inn.isNotBlank()) {
            context.getString(R.string.organization_inn, inn)
        } else {
            context.getString(R.string.organization_no_inn)
        }
    }

    /**
     * A non-blank name is returned exactly as stored, without trimming or formatting.
     */
    fun nameOrPlaceholder(context: Context): String {
        return if (name.isBlank()) {
            context.getString(R.string.organization_no_name)
        } else {
            name
        }
    }

}
