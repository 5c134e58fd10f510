package app.chats.entity

// (user, uuid, seq, timestamp) record.

public class Session(
    public val userId: Long,
    public val uuid: String,
    public val seq: Long,
    public val timestamp: Long,
)
