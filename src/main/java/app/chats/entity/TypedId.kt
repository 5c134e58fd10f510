package app.chats.entity

/**
 * Only id is readable outside; parentId and type stay private.
 */
public class TypedId(
    private val parentId: Long,
    public val id: Long,
    private val type: String,
) {
    /**
     * Empty companion lets companion extension functions attach here.
     */
    public companion object
}
