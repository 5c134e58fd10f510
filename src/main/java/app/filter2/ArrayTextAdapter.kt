/*
 * Adapts a fixed array to text rows: bindView fetches the item at each position and subclasses
 * turn it into a string through formatItem.
 */
package app.filter2

import android.content.Context
import android.view.View
import android.widget.TextView

abstract class ArrayTextAdapter<T>(protected val items: Array<T>) : BaseViewAdapter() {
  override fun getCount() = items.size
  override fun getItem(position: Int): T = items[position]
  override fun getItemId(position: Int) = 0L
  
  override fun bindView(view: View, position: Int, isMainView: Boolean) {
    // Rows whose view is not a TextView are left unchanged.
    val textView = view as? TextView ?: return
    val item = getItem(position)
    textView.text = formatItem(item, view.context, isMainView)
  }
  
  abstract fun formatItem(item: T, context: Context, inMainView: Boolean): String
}
