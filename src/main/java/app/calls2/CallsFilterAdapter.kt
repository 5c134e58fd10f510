package app.calls2

import android.content.Context
import android.view.View
import app.callfilter.PhoneSelection
import app.calls.R
import app.filter2.ArrayTextAdapter
import com.belbero.model.user.User

/**
 * Each row is one PhoneSelection value.
 */
class CallsFilterAdapter : ArrayTextAdapter<PhoneSelection>(PhoneSelection.values()) {

    private var users: List<User> = emptyList()

    override fun formatItem(item: PhoneSelection, context: Context, detailed: Boolean): String {
        // The detailed SELECTED row lists the chosen users' names. Otherwise, or with no users, it
        // shows the option title.
        return if (item == PhoneSelection.SELECTED && detailed && users.isNotEmpty()) {
            users.joinToString(separator = ", ") { it.displayName }
        } else context.getString(item.titleRes)
    }

    override fun bindView(view: View, position: Int, detailed: Boolean) {
        super.bindView(view, position, detailed)
        if (detailed) {
            // Only the detailed view gets the extra end padding. The other padding is left
            // unchanged.
            val endPadding = view.context.resources.getDimensionPixelSize(R.dimen.filter_item_padding_end)
            view.setPaddingRelative(view.paddingStart, view.paddingTop, endPadding, view.paddingBottom)
        }
    }

    fun updateUsers(newUsers: List<User>) {
        users = newUsers
        // Redraws rows so the SELECTED label shows the new names.
        notifyDataSetChanged()
    }
}
