package app.chats.entity

/**
 * Source-to-target id pair; not a BaseEntity, so it has no id.
 */
public class IdMapping(
    public val sourceId: Long,
    public val targetId: Long,
)
