package app.chats.entity

// A call and one of its participants.

public class IdPair(
    public val callId: Long,
    public val userId: Long,
)
