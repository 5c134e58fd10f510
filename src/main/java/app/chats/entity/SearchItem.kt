package app.chats.entity

/**
 * A responsible user of a deal; the pair of ids is the key.
 */
public class SearchItem(
    public val dealId: Long,
    public val userId: Long,
)
