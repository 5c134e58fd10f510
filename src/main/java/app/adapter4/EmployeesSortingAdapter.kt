/*
 * Lists the given EmployeesSorting options in array order, labeling each with the string resource
 * from its titleRes, selected or not.
 */
package app.adapter4

import android.content.Context
import app.filter2.ArrayTextAdapter
import co.quateto.analytics.model.filter.EmployeesSorting

class EmployeesSortingAdapter(sorting: Array<EmployeesSorting>) : ArrayTextAdapter<EmployeesSorting>(sorting) {
    override fun formatItem(item: EmployeesSorting, context: Context, selected: Boolean) =
        context.getString(item.titleRes)
}
