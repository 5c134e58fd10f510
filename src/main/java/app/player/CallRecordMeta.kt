/*
 * Player display data for a record; only title is required.
 */
package app.player

class CallRecordMeta(
    val title: String,
    val subtitle: String? = null,
    val createdAt: String? = null,
    val durationMs: Long? = null
)
