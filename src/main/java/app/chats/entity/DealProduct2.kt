package app.chats.entity

/**
 * A product on a deal with its amount; the pair of ids is the key.
 */
public class DealProduct2(
    public val dealId: Long,
    public val productId: Long,
    public val amount: Double,
)
