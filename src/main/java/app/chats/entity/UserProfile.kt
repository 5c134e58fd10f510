package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * Only displayName, avatarColor, avatarLetters and the two flags are required; every other field
 * may be null.
 */
class UserProfile(
    override val id: Long,
    val title: String?,
    val username: String?,
    val displayName: String,
    val note: String?,
    val lastName: String?,
    val role: String?,
    val status: String?,
    val firstName: String?,
    val avatarColor: String,
    val avatarLetters: String,
    val isAdmin: Boolean,
    val isActive: Boolean,
    val createdAt: DateTime?,
    val photoUrl: String?,
    val phone: Long?,
    val email: String?,
    val locale: String?,
) : BaseEntity
