package app.chats.entity

// Mutable (chat, member) pair.

public class MutableIdPair {
    /**
     * Both fields start at zero until assigned.
     */
    public var chatId: Long = 0L
    public var userId: Long = 0L
}
