/*
 * Backs a list view with TagOption entries, starting with only the all option until setItems
 * replaces the list.
 */
package app.adapter

import android.view.View
import android.widget.TextView
import app.filter2.BaseViewAdapter
import co.quateto.core.model.TagOption

class TagOptionAdapter : BaseViewAdapter() {
    /**
     * Starts with the single all option, so one row exists before setItems is called.
     */
    private var items: List<TagOption> = listOf(TagOption.all)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): TagOption = items[position]

    override fun getItemId(position: Int): Long = 0L

    /**
     * Views that are not TextViews are left unchanged; All shows its resource title and Selected
     * shows its tag name.
     */
    override fun bindView(view: View, position: Int, selected: Boolean) {
        (view as? TextView)?.text = when (val item = getItem(position)) {
            is TagOption.All -> view.context.getString(item.titleRes)
            is TagOption.Selected -> item.tag.name
        }
    }

    fun setItems(newList: List<TagOption>) {
        items = newList
        // Without this notification the view keeps drawing rows from the old list.
        notifyDataSetChanged()
    }
}
