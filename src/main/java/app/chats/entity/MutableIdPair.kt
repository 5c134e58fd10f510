package app.chats.entity

// Mutable variant of IdPair.

public class MutableIdPair {
    /**
     * Both fields start at zero until assigned.
     */
    public var first: Long = 0L
    public var second: Long = 0L
}
