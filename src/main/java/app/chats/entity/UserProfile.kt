/*
 * Immutable BaseEntity record of a user: displayName, avatarColor and avatarLetters are always
 * present, while names, contacts, avatarUrl, lastSeen and company details may be null, and
 * isSuspended and isConfirmed hold account flags.
 */
package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

class UserProfile(
    override val id: Long,
    val name: String?,
    val lastName: String?,
    val displayName: String,
    val nickName: String?,
    val email: String?,
    val phoneNumber: String?,
    val sip: String?,
    val avatarUrl: String?,
    val avatarColor: String,
    val avatarLetters: String,
    val isSuspended: Boolean,
    val isConfirmed: Boolean,
    val lastSeen: DateTime?,
    val companyRole: String?,
    val companyId: Long?,
    val companyName: String?,
    val department: String?,
) : BaseEntity
