package app.adapter2

import com.mikepenz.fastadapter.IItem

interface ItemIdentities {

    companion object {
        // Returns the item unchanged
        @JvmField
        val IDENTITY = { it: IItem<*> -> it }
    }
}
