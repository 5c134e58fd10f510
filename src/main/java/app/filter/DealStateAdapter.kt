/*
 * Lists deal states, as DealState.values(true) returns them, and labels each with its title
 * whether or not it is selected.
 */
package app.filter

import android.content.Context
import app.filter2.ArrayTextAdapter
import co.quateto.core.model.DealState

internal class DealStateAdapter :
    ArrayTextAdapter<DealState>(DealState.values(true).toTypedArray()) {

    override fun formatItem(
        item: DealState,
        context: Context,
        selected: Boolean
    ): String {
        return item.title(context)
    }
}
