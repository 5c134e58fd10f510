/*
 * Gives adapters one binding path: the main view and the drop-down rows each reuse the recycled
 * view or inflate their own layout, then call bindView, flagged true only for the main view.
 */
package app.filter2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.res.LayoutIds

abstract class BaseViewAdapter : BaseAdapter() {
  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view = convertView ?: LayoutInflater.from(parent.context).inflate(LayoutIds.DROP_DOWN_ITEM, parent, false)
    bindView(view, position, false)
    return view
  }
  
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view = convertView ?: LayoutInflater.from(parent.context).inflate(LayoutIds.ITEM, parent, false)
    bindView(view, position, true)
    return view
  }
  
  abstract fun bindView(view: View, position: Int, isMainView: Boolean)
}
