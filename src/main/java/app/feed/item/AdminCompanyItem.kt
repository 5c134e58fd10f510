/*
 * Binds one admin company into a list row. The adapter gets an AdminCompanyViewHolder from
 * getViewHolder, and bindView then fills in the name, a formatted details line built from id and
 * ban, and a blocked marker. The company id is also the item id, so the list can match rows for
 * the same company across updates.
 */
package app.feed.item

import android.view.View
import android.widget.TextView
import app.R
import app.items3.DecoratedItem
import co.quateto.core.model.AdminCompany
import com.mikepenz.fastadapter.FastAdapter

data class AdminCompanyItem(val company: AdminCompany) :
    DecoratedItem<AdminCompanyItem.AdminCompanyViewHolder>() {
    override val type: Int = R.id.admin_company_item

    override val layoutRes: Int = R.layout.item_admin_company

    override fun generateId(): Long = company.id

    override fun getViewHolder(v: View) = AdminCompanyViewHolder(v)

    class AdminCompanyViewHolder(itemView: View) : FastAdapter.ViewHolder<AdminCompanyItem>(itemView) {
        private val viewCache = mutableMapOf<Int, View>()

        val containerView: View
            get() = itemView

        override fun unbindView(item: AdminCompanyItem) { }

        override fun bindView(
            item: AdminCompanyItem,
            payloads: List<Any>,
        ) {
            (containerView.findCachedView(R.id.companyName) as TextView).text = item.company.name
            (containerView.findCachedView(R.id.companyDetails) as TextView).text = containerView.context.getString(
                R.string.admin_company_details,
                item.company.id,
                item.company.ban
            )
            (containerView.findCachedView(R.id.companyBlocked) as TextView).apply {
                // The marker's visibility is set on every bind, both ways, because holders are
                // reused. Otherwise a row could keep the marker of a blocked company it showed
                // before.
                visibility = if (item.company.isBlocked) View.VISIBLE else View.GONE
            }
        }

        // Each id is looked up once per holder and then served from viewCache. The cache stays
        // valid because itemView never changes for a holder.
        private fun View.findCachedView(id: Int): View? {
            return viewCache[id] ?: this.findViewById<View>(id)?.also { viewCache[id] = it }
        }
    }
}
