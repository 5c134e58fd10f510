package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * A file attached to a message by a user. Only updatedAt may be null; every other field must be
 * supplied when constructed.
 */
public class FileAttachment(
    override val id: Long,
    public val key: String,
    public val name: String,
    public val fileType: String,
    public val messageId: Long,
    public val userId: Long,
    public val size: Long,
    public val createdAt: DateTime,
    public val updatedAt: DateTime?,
    public val url: String,
) : BaseEntity
