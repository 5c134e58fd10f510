/*
 * Backs a spinner that lists every Priority value. getView builds the closed spinner's row from
 * the platform's simple_spinner_item layout, and getDropDownView builds each open-list row from
 * simple_spinner_dropdown_item. Both go through bindRow, which puts the priority's localized name
 * and colour on a TextView.
 */
package tasks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import co.quateto.core.model.Priority

/**
 * Spinner adapter over every [Priority], in declaration order; each row shows the priority's
 * name in its colour.
 */
class PriorityAdapter : BaseAdapter() {
    /**
     * Read once, in the order the enum declares its values; spinner positions index straight into
     * this array.
     */
    private val priorities = Priority.values()

    override fun getCount(): Int = priorities.size

    override fun getItem(position: Int): Priority = priorities[position]

    /**
     * The row id is the priority's own index rather than its position, so it stays tied to the
     * priority even if the two differ.
     */
    override fun getItemId(position: Int): Long = getItem(position).index.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(position, convertView, parent, android.R.layout.simple_spinner_item)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item)

    /**
     * Shared by the closed view and the drop-down rows; only the layout passed in differs.
     */
    private fun bindRow(position: Int, convertView: View?, parent: ViewGroup, layout: Int): View {
        // A recycled row is reused when it is a TextView; otherwise a new row is inflated without
        // being attached to the parent, since the spinner attaches it.
        val view = convertView as? TextView
            ?: LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView
        val priority = getItem(position)
        // Name and colour both resolve through the parent's context, so they follow that context's
        // locale and theme.
        view.text = priority.name(parent.context)
        view.setTextColor(priority.color(parent.context))
        return view
    }
}
