package app.chats.entity

// Pair of long ids.

public class IdPair(
    public val first: Long,
    public val second: Long,
)
