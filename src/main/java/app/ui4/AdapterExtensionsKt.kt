package app.ui4

import androidx.recyclerview.widget.RecyclerView
import adapter.b_2
import adapter.k_2

/**
 * Being inline, this wrapper adds no call of its own; the conversion happens entirely in b_2.w.d.
 */
inline fun <Item : k_2<out RecyclerView.e0_2>> b_2.c_2<Item>.toItem() =
	b_2.w.d(this)
