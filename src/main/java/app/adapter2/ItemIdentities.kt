package app.adapter2

import adapter.ModelItem

interface ItemIdentities {

    companion object {
        // Returns the item unchanged
        @JvmField
        val IDENTITY = { it: ModelItem<*> -> it }
    }
}
