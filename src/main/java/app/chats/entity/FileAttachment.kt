package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * Only expiresAt may be null; every other field must be supplied when constructed.
 */
public class FileAttachment(
    override val id: Long,
    public val key: String,
    public val name: String,
    public val fileType: String,
    public val size: Long,
    public val revision: Long,
    public val folderId: Long,
    public val createdAt: DateTime,
    public val expiresAt: DateTime?,
    public val url: String,
) : BaseEntity
