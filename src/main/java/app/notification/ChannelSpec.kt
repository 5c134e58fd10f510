package app.notification

/**
 * Immutable holder for one notification channel's id, title and description.
 */
internal class ChannelSpec(
    val id: String,
    val title: String,
    val description: String,
)
