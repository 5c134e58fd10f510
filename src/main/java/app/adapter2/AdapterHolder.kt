package app.adapter2

import adapter.AdapterItemList
import adapter.ItemAdapter
import adapter.ModelItem

abstract class AdapterHolder<Item : ModelItem<*>> : AdapterItemList<Item>{
    private var enabled = true
    open val isEnabled: Boolean get() = enabled

    private var adapter: ItemAdapter<Item>? = null
    /**
     * Null while disabled, so every notification below is skipped even with an adapter set.
     */
    fun getAdapter(): ItemAdapter<Item>? =
        if (isEnabled) adapter else null

    fun setAdapter(adapter: ItemAdapter<Item>?) {
        this.adapter = adapter
    }

}
