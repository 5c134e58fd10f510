package app.chats.entity

// A chat and one of its group tags.

public class IdRange(
    public val chatId: Long,
    public val tagId: Long,
)
