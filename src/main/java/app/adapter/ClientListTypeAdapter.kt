/*
 * Supplies every ClientListType value to a text-list adapter and shows each one by its localized
 * title string resource.
 */
package app.adapter

import android.content.Context
import app.filter2.ArrayTextAdapter
import co.quateto.core.model.ClientListType

class ClientListTypeAdapter : ArrayTextAdapter<ClientListType>(ClientListType.values()) {

    override fun formatItem(item: ClientListType, context: Context, selected: Boolean): String {
        return context.getString(item.titleRes)
    }
}
