package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * chatId, userId and parentMessageId have no defaults and must be passed; parentMessageId is
 * nullable yet still required. createdAt defaults to DateTime.now(), evaluated at each
 * construction. nextMessageId and prevMessageId default to -1.
 */
public class Message2(
    override val id: Long,
    public val uuid: String = "",
    public val chatId: Long,
    public val isImportant: Boolean = false,
    public val isReading: Boolean = false,
    public val isRead: Boolean = false,
    public val isLightning: Boolean = false,
    public val isShared: Boolean = false,
    public val token: String? = null,
    public val content: String = "",
    public val createdAt: DateTime = DateTime.now(),
    public val editedAt: DateTime? = null,
    public val kind: Int = 0,
    public val imagesCount: Int = 0,
    public val filesCount: Int = 0,
    public val reactionsCount: Int = 0,
    public val userId: Long,
    public val linkedId: Long? = null,
    public val threadId: Long? = null,
    public val parentMessageId: Long?,
    public val nextMessageId: Long = -1L,
    public val prevMessageId: Long = -1L,
    public val linkPreviewTitle: String? = null,
    public val linkPreviewDescription: String? = null,
    public val linkPreviewImageUrl: String? = null,
    public val linkPreviewDomain: String? = null,
    public val linkPreviewOriginalLink: String? = null,
    public val linkPreviewUrl: String? = null,
    public val linkPreviewType: String? = null,
) : BaseEntity
