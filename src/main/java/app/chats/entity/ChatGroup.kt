/*
 * Holds a chat group's state as an immutable BaseEntity: its flags, counters, last-message
 * pointers, avatar data, per-action permission flags and three id lists. Only id has to be passed,
 * because every other field has a default, so callers can name just the fields they know.
 */
package app.chats.entity

import app.chats.converter.IdList
import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * Counters default to 0, every permission flag defaults to false and subtype defaults to
 * "DISCUSSION". hidden is a nullable Boolean defaulting to null, so it can hold a third state
 * apart from true and false. Each IdList default is built anew at every construction.
 */
public class ChatGroup(
    override val id: Long,
    public val name: String = "",
    public val token: String = "",
    public val archived: Boolean = false,
    public val discussionCenter: Boolean = false,
    public val notificationChannel: Boolean = false,
    public val channel: Boolean = false,
    public val subtype: String = "DISCUSSION",
    public val personal: Boolean = false,
    public val support: Boolean = false,
    public val ownerId: Long? = null,
    public val membersCount: Int = 0,
    public val favorite: Boolean = false,
    public val muted: Boolean = false,
    public val hidden: Boolean? = null,
    public val mentioned: Boolean = false,
    public val isMember: Boolean = false,
    public val messagesCount: Int = 0,
    public val unreadMessagesCount: Int = 0,
    public val lastReadMessageId: Long? = null,
    public val lastMessageId: Long? = null,
    public val parentEntityId: Long? = null,
    public val parentEntityType: String? = null,
    public val lastMessageAt: DateTime? = null,
    public val avatarUrl: String? = null,
    public val avatarColor: String? = null,
    public val avatarLetters: String = "",
    public val interlocutorId: Long? = null,
    public val workspaceId: String? = null,
    public val permissionWrite: Boolean = false,
    public val permissionInvite: Boolean = false,
    public val permissionKick: Boolean = false,
    public val permissionTransfer: Boolean = false,
    public val permissionEdit: Boolean = false,
    public val permissionArchive: Boolean = false,
    public val permissionLeave: Boolean = false,
    public val permissionHide: Boolean = false,
    public val permissionDelete: Boolean = false,
    public val managerIds: IdList = IdList(emptyList()),
    public val memberIds: IdList = IdList(emptyList()),
    public val withoutTagMemberIds: IdList = IdList(emptyList()),
) : BaseEntity
