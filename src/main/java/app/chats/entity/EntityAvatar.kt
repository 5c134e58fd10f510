package app.chats.entity

import app.db.dao.BaseEntity

/**
 * Implements BaseEntity through id; only note may be null, every other field is required.
 */
public class EntityAvatar(
    public val entityType: String,
    override val id: Long,
    public val version: Long,
    public val displayName: String,
    public val avatarColor: String,
    public val avatarLetters: String,
    public val note: String?,
) : BaseEntity
