/*
 * Holds a replaceable list of VirtualPhoneOption values for a view-based list, starting with just
 * the Any option until setItems supplies another list. Each row is drawn into a TextView, with a
 * localized title for the any-phone option and the phone's name for a specific phone.
 */
package app.adapter3

import android.view.View
import android.widget.TextView
import app.callfilter.VirtualPhoneOption
import app.filter2.BaseViewAdapter

class VirtualPhoneOptionAdapter : BaseViewAdapter() {
    private var items: List<VirtualPhoneOption> = listOf(VirtualPhoneOption.Any)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): Any {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    /**
     * Views that aren't TextViews are left untouched.
     */
    override fun bindView(view: View, i: Int, selected: Boolean) {
        (view as? TextView)?.text = (getItem(i) as VirtualPhoneOption).let { option ->
            when (option) {
                is VirtualPhoneOption.AnyPhoneOption -> view.context.getString(option.titleRes)
                is VirtualPhoneOption.SpecificPhoneOption -> option.virtualPhone.name
            }
        }
    }

    /**
     * Replaces the whole list and notifies observers so every row is bound again.
     */
    fun setItems(newList: List<VirtualPhoneOption>) {
        items = newList
        notifyDataSetChanged()
    }
}
