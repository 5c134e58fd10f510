/*
 * Filter choices for the feed, each with a string resource title. ALL has no FeedKind counterpart
 * and UNKNOWN has no filter, so the two enums do not match one to one by name.
 */
package co.quateto.core.model

import app.res.StringIds

enum class FeedKindFilter(
    @JvmField
    val titleRes: Int,
) {
    ALL(titleRes = StringIds.feed_filter_all),
    FUNNEL(titleRes = StringIds.feed_filter_funnel),
    TASKS(titleRes = StringIds.feed_filter_tasks),
    CLIENTS(titleRes = StringIds.feed_filter_clients),
    CHATS(titleRes = StringIds.feed_filter_chats),
    MESSAGES(titleRes = StringIds.feed_filter_messages),
}
