/*
 * Shows the selection filter options as text. When the SELECTED option is the chosen one and
 * setUsers has supplied users, its label becomes their names joined by commas; every other case
 * shows the option's title resource.
 */
package app.filter

import android.content.Context
import android.view.View
import app.deals.EventModule
import app.filter2.ArrayTextAdapter
import app.filter3.SelectionFilter
import com.belbero.model.user.User

internal class UserFilterAdapter :
    ArrayTextAdapter<SelectionFilter>(SelectionFilter.values()) {

    private var users: List<User> = emptyList()

    override fun bindView(view: View, position: Int, selected: Boolean) {
        super.bindView(view, position, selected)
        // Only the selected view is changed: its end padding becomes EventModule.itemPadding, and
        // start, top and bottom keep their current values.
        if (selected) {
            val startPadding = view.context.resources.getDimensionPixelSize(EventModule.itemPadding)
            view.setPaddingRelative(
                view.paddingStart,
                view.paddingTop,
                startPadding,
                view.paddingBottom
            )
        }
    }

    override fun formatItem(
        item: SelectionFilter,
        context: Context,
        selected: Boolean
    ): String {
        // With an empty user list, the SELECTED option falls back to its title, just as unselected
        // options do.
        return if (item == SelectionFilter.SELECTED && selected && users.isNotEmpty()) {
            users.joinToString(", ") { it.displayName() }
        } else {
            context.getString(item.titleRes)
        }
    }

    fun setUsers(newUsers: List<User>) {
        users = newUsers
        // Labels are built from users at bind time, so views must be redrawn to show the new
        // names.
        notifyDataSetChanged()
    }
}
