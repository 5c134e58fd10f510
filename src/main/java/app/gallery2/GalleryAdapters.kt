package app.gallery2

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem

/** The item at the adapter [position], or null. */
fun <Item : GenericItem> FastAdapter<Item>.getAdapterItem(position: Int): Item? = getItem(position)
