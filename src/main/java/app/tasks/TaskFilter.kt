/*
 * Lists the task filters, each with a string resource id from which name() resolves its display
 * text for a given Context.
 */
package app.tasks

import android.content.Context

import androidx.annotation.StringRes

import app.res.StringIds

enum class TaskFilter(
    @StringRes @JvmField val nameRes: Int
) {
    MY_TASKS(StringIds.my_tasks),
    CREATED_BY_ME_TASKS(StringIds.created_by_me_tasks),
    ALL_TASKS(StringIds.all_tasks),
    COMPLETED_TASKS(StringIds.completed_tasks),
    /**
     * Chat and client filters carry 0, which the nameRes > 0 check in name() treats as having no
     * resource.
     */
    CHAT_TASKS(0),
    CLIENT_TASKS(0);

    // Filters without a string resource have no display name.
    fun name(context: Context): String? {
        return if (nameRes > 0) context.getString(nameRes) else null
    }
}
