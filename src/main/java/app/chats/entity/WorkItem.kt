/*
 * Holds a phone-related record as an immutable BaseEntity: number, timing, direction and comment
 * details, two permission flags, and the chat, message, thread and inbox ids it links to.
 */
package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * No field has a default. Of the details, only missed, createdAt and the permission flags are
 * non-null.
 */
public class WorkItem(
    override val id: Long,
    public val phoneNumber: String?,
    public val duration: Int?,
    public val waitTime: Int?,
    public val missed: Boolean,
    public val createdAt: DateTime,
    public val direction: String?,
    public val recorded: Boolean?,
    public val comment: String?,
    public val virtualPhoneId: Long?,
    public val virtualPhoneNumber: String?,
    public val virtualPhoneName: String?,
    public val spam: Boolean?,
    public val commentCreatedAt: DateTime?,
    public val clientId: Long?,
    public val permissionListen: Boolean,
    public val permissionEdit: Boolean,
    public val chatId: Long,
    public val messageId: Long,
    public val threadId: Long?,
    public val inboxContactId: Long,
    public val inboxId: Long,
) : BaseEntity
