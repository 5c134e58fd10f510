package app.chats.entity

import app.db.dao.BaseEntity

/**
 * Implements BaseEntity through entityId; only note may be null, every other field is required.
 */
public class EntityAvatar(
    public val entity: String,
    public val entityId: Long,
    public val localId: Long,
    public val displayName: String,
    public val avatarColor: String,
    public val avatarLetters: String,
    public val note: String?,
) : BaseEntity {
    /**
     * The assigned user's id.
     */
    override val id: Long get() = entityId
}
