package app.chats.entity

import app.chats.converter.IdList
import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * Every field but id has a default, so a group can be built from id alone. name, token and
 * avatarLetters then hold empty strings, subtype is "DISCUSSION", flags are false and counters
 * zero. The three id lists start empty, and Kotlin evaluates each default IdList per call, so no
 * two groups share a default instance.
 */
public class ChatGroup(
    override val id: Long,
    public val name: String = "",
    public val token: String = "",
    public val activeFlag: Boolean = false,
    public val archived: Boolean = false,
    public val privateFlag: Boolean = false,
    public val shared: Boolean = false,
    public val subtype: String = "DISCUSSION",
    public val defaultFlag: Boolean = false,
    public val system: Boolean = false,
    public val sortOrder: Long? = null,
    public val level: Int = 0,
    public val locked: Boolean = false,
    public val starred: Boolean = false,
    public val flagged: Boolean? = null,
    public val muted: Boolean = false,
    public val closed: Boolean = false,
    public val priority: Int = 0,
    public val count: Int = 0,
    public val parentId: Long? = null,
    public val ownerId: Long? = null,
    public val statusId: Long? = null,
    public val description: String? = null,
    public val createdAt: DateTime? = null,
    public val imageUrl: String? = null,
    public val color: String? = null,
    public val avatarLetters: String = "",
    public val lastSeenId: Long? = null,
    public val title: String? = null,
    public val expanded: Boolean = false,
    public val invited: Boolean = false,
    public val blocked: Boolean = false,
    public val required: Boolean = false,
    public val highlighted: Boolean = false,
    public val commentable: Boolean = false,
    public val editable: Boolean = false,
    public val publicFlag: Boolean = false,
    public val template: Boolean = false,
    public val managerIds: IdList = IdList(emptyList()),
    public val memberIds: IdList = IdList(emptyList()),
    public val withoutTagMemberIds: IdList = IdList(emptyList()),
) : BaseEntity
