package app.chats.entity

/**
 * An organization and one of its clients; not a BaseEntity, so it has no id.
 */
public class IdMapping(
    public val organizationId: Long,
    public val clientId: Long,
)
