package app.list

import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter

/** A list section of a FastAdapter whose items are replaced as a whole. */
class ItemList<Item : GenericItem> : ItemAdapter<Item>() {

    fun setItems(items: List<Item>) {
        set(items)
    }
}
