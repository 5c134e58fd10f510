/*
 * Turns an admin company's employees into list rows and binds each row. fromCompany sorts the
 * employees with DeletedAtComparator and wraps each one in an AdminEmployeeItem. The adapter then
 * creates an AdminEmployeeViewHolder, and bindView fills in name, id, phone and role and decides
 * whether the sign-in button shows. The employee id is the item id.
 */
package app.feed.item

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.R
import app.items3.DecoratedItem
import co.quateto.core.model.AdminCompany
import co.quateto.core.model.AdminEmployee
import com.mikepenz.fastadapter.FastAdapter

data class AdminEmployeeItem(val employee: AdminEmployee) :
    DecoratedItem<AdminEmployeeItem.AdminEmployeeViewHolder>() {
    override val type: Int = R.id.admin_company_employee_item

    override val layoutRes: Int = R.layout.item_admin_company_employee

    override fun generateId(): Long = employee.id

    override fun getViewHolder(v: View) = AdminEmployeeViewHolder(v)

    companion object {
        fun fromCompany(adminCompany: AdminCompany): List<AdminEmployeeItem> {
            // A null employee list gives an empty result instead of failing.
            val sorted = adminCompany.employees?.sortedWith(DeletedAtComparator()) ?: emptyList()

            val res = ArrayList<AdminEmployeeItem>(sorted.size)

            for (e in sorted) {
                res.add(AdminEmployeeItem(e))
            }

            return res
        }

        private class DeletedAtComparator : Comparator<AdminEmployee> {
            override fun compare(o1: AdminEmployee, o2: AdminEmployee): Int {
                // Employees with no deletedAt count as 0, so they sort before deleted ones, and
                // sortedWith keeps ties in their original order. Example: deletedAt values of
                // null, 5000 and 1000 millis come out as null, 1000, 5000.
                return compareValues(o1.deletedAt?.millis ?: 0L, o2.deletedAt?.millis ?: 0L)
            }
        }
    }

    class AdminEmployeeViewHolder(view: View) : FastAdapter.ViewHolder<AdminEmployeeItem>(view) {
        private val viewCache = mutableMapOf<Int, View>()

        val containerView: View
            get() = itemView

        override fun unbindView(item: AdminEmployeeItem) {}

        override fun bindView(
            item: AdminEmployeeItem,
            payloads: List<Any>,
        ) {
            (containerView.findCachedView(R.id.employeeName) as TextView).text = item.employee.fullName
            (containerView.findCachedView(R.id.employeeId) as TextView).text =
                (containerView.findCachedView(R.id.employeeId) as TextView).context.getString(
                    R.string.admin_employee_id,
                    item.employee.id.toString(),
                )

            (containerView.findCachedView(R.id.employeePhone) as TextView).text = item.employee.phoneNumber

            (containerView.findCachedView(R.id.employeeRole) as TextView).text =
                item.employee.companyRole ?: containerView.context.getString(R.string.admin_employee_no_role)

            (containerView.findCachedView(R.id.signIn) as Button).apply {
                // The button shows only when the employee has a company role, matching the role
                // text above, which falls back to the no-role string. Setting both states resets
                // holders that are reused.
                visibility = if (item.employee.companyRole != null) View.VISIBLE else View.GONE
            }
        }

        private fun View.findCachedView(id: Int): View? {
            return viewCache[id] ?: this.findViewById<View>(id)?.also { viewCache[id] = it }
        }
    }
}
