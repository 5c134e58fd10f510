/*
 * Lists every CallType constant in declaration order, each labeled by its title string regardless
 * of selection.
 */
package app.adapter3

import android.content.Context
import app.callfilter.CallType
import app.filter2.ArrayTextAdapter

class SortTitleAdapter : ArrayTextAdapter<CallType>(CallType.entries.toTypedArray()) {
    override fun formatItem(item: CallType, context: Context, selected: Boolean) = context.getString(item.titleRes)
}
