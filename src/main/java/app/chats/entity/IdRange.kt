package app.chats.entity

// Simple Long pair holder.

public class IdRange(
    public val start: Long,
    public val end: Long,
)
