package app.chats.entity

/**
 * A client of a deal in one role (type). Only clientId is readable outside; dealId and type stay
 * private.
 */
public class TypedId(
    private val dealId: Long,
    public val clientId: Long,
    private val type: String,
) {
    /**
     * Empty companion lets companion extension functions attach here.
     */
    public companion object
}
