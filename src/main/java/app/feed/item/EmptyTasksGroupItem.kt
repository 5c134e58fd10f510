/*
 * Shows the localized empty-group message as a centered TextItem on the secondary background
 * colour.
 */
package app.feed.item

import android.content.Context
import android.view.Gravity
import app.R
import org.joda.time.LocalDate

class EmptyTasksGroupItem(context: Context, private val date: LocalDate) :
    TextItem(
        context.getString(R.string.tasks_group_empty),
        34,
        48,
        Gravity.CENTER,
        R.color.background_secondary
    )
