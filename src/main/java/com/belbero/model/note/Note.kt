/*
 * Holds a serializable note with its text, update time and optional last editor, and builds a
 * short attribution line from them.
 */
package com.belbero.model.note

import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class Note(
    val id: Long,
    val content: String,
    @SerialName("updated_at")
    @Contextual
    val updatedAt: DateTime,
    @SerialName("last_updated_user")
    val lastUpdatedUser: User?
) {
    fun description(): String? {
        // With no last editor, null is returned instead of a bare timestamp.
        return if (lastUpdatedUser != null) {
            // Joda pattern: two-digit day, month and year, a quoted literal, then 24-hour time.
            lastUpdatedUser.displayName + ", " + updatedAt.toString("dd.MM.yy 'в' HH:mm")
        } else {
            null
        }
    }
}
