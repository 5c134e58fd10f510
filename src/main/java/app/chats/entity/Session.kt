package app.chats.entity

// A message's place in its chain: its id and uuid with the ids of the next and previous messages.

public class Session(
    public val id: Long,
    public val uuid: String,
    public val nextMessageId: Long,
    public val prevMessageId: Long,
)
