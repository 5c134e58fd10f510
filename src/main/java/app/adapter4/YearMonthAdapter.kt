/*
 * Offers the current month and the eleven before it, newest first, each formatted from a localized
 * month name and its year.
 */
package app.adapter4

import android.content.Context
import app.filter2.ArrayTextAdapter
import app.res.ArrayIds
import app.res.StringIds
import org.joda.time.YearMonth

class YearMonthAdapter : ArrayTextAdapter<YearMonth>(Array(12) { YearMonth().minusMonths(it) }) {
    val months: Array<YearMonth> get() = super.items

    override fun formatItem(item: YearMonth, context: Context, selected: Boolean): String = context.getString(
        StringIds.monthYear,
        context.resources.getStringArray(ArrayIds.monthNames)[item.monthOfYear - 1],
        item.year
    )
}
