package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * threadId, sequence and forwardId have no defaults and must be passed; forwardId is nullable yet
 * still required. createdAt defaults to DateTime.now(), evaluated at each construction. timestamp
 * and readAt default to -1.
 */
public class Message2(
    override val id: Long,
    public val uuid: String = "",
    public val threadId: Long,
    public val read: Boolean = false,
    public val deleted: Boolean = false,
    public val edited: Boolean = false,
    public val hidden: Boolean = false,
    public val forwarded: Boolean = false,
    public val author: String? = null,
    public val content: String = "",
    public val createdAt: DateTime = DateTime.now(),
    public val updatedAt: DateTime? = null,
    public val kind: Int = 0,
    public val position: Int = 0,
    public val rank: Int = 0,
    public val status: Int = 0,
    public val sequence: Long,
    public val parentId: Long? = null,
    public val editorId: Long? = null,
    public val forwardId: Long?,
    public val timestamp: Long = -1L,
    public val readAt: Long = -1L,
    public val attachment: String? = null,
    public val previewText: String? = null,
    public val url: String? = null,
    public val signature: String? = null,
    public val tag: String? = null,
    public val mimeType: String? = null,
    public val language: String? = null,
) : BaseEntity
