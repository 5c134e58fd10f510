/*
 * Lists every OnOffOption constant, in declaration order, as text rows.
 */
package app.adapter3

import android.content.Context
import app.callfilter.OnOffOption
import app.filter2.ArrayTextAdapter

class FilterTitleAdapter : ArrayTextAdapter<OnOffOption>(
    OnOffOption.entries.toTypedArray()
) {

    /**
     * Selection is ignored; each row shows only the title string.
     */
    override fun formatItem(item: OnOffOption, context: Context, selected: Boolean): String {
        return context.getString(item.titleRes)
    }
}
