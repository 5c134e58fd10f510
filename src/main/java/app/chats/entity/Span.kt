package app.chats.entity

// Mutable (from, to) span.

public class Span {
    /**
     * Both ends start at zero and are set independently.
     */
    public var from: Long = 0L
    public var to: Long = 0L
}
