package app.chats.entity

/**
 * Plain holder with no id; it does not implement BaseEntity.
 */
public class Link(
    val sourceId: Long,
    val targetId: Long,
    val type: String,
    val value: String,
)
