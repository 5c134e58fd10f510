/*
 * Backs a spinner that shows one date. The count is 1 and every position maps to `date`, which
 * getView writes as day, abbreviated month and year. Setting `date` calls notifyDataSetChanged so
 * the shown text refreshes, while the dropdown yields only hidden views.
 */
package app.adapter4

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.res.LayoutIds
import org.joda.time.DateTime

class DateAdapter : BaseAdapter() {
    var date: DateTime = DateTime.now().withTimeAtStartOfDay()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // The dropdown shows no entries; only the selected date is displayed.
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
        View(parent.context).apply {
            visibility = View.GONE
        }

    override fun getItem(position: Int) = date

    override fun getItemId(position: Int) = 0L

    override fun getCount() = 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused; if the inflated root is not a TextView, no text is
        // set.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(LayoutIds.spinnerItem, parent, false)
        (view as? TextView)?.text = date.toString("dd MMM yyyy")
        return view
    }
}
