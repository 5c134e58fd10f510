/*
 * Adapts a list of stages for a selector: the main view shows only the name, while drop-down rows
 * also show a color swatch. One enabled flag, set together with the list in setStages, enables or
 * disables every row at once.
 */
package app.filter2

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.res.ItemIds
import app.res.LayoutIds
import co.quateto.core.model.crm.Stage

class StageAdapter(initial: List<Stage> = listOf()) : BaseAdapter() {
  private var stages: List<Stage> = initial
  private var enabled = true
  
  override fun getItem(position: Int) = stages[position]
  /**
   * Stage ids serve as row ids, which hasStableIds relies on; an empty list yields -1.
   */
  override fun getItemId(position: Int): Long = stages.takeIf { it.isNotEmpty() }?.get(position)?.id ?: -1
  override fun areAllItemsEnabled(): Boolean = enabled
  override fun getCount(): Int = stages.size
  override fun hasStableIds(): Boolean = true
  override fun isEnabled(position: Int): Boolean = enabled
  
  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view = convertView
        ?: LayoutInflater.from(parent.context).inflate(LayoutIds.STAGE_DROP_DOWN_ITEM, parent, false) as View
    
    val stage = getItem(position)
    view.findViewById<TextView>(ItemIds.NAME_TEXT).text = stage.name
    view.findViewById<TextView>(ItemIds.NAME_TEXT).isEnabled = enabled
    view.findViewById<View>(ItemIds.COLOR_VIEW).background = ColorDrawable(stage.color(parent.context))
    return view
  }
  
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    // A recycled view that is not a TextView is discarded and a fresh row is inflated.
    val view = convertView as? TextView
        ?: LayoutInflater.from(parent.context).inflate(LayoutIds.STAGE_ITEM, parent, false) as TextView
    view.text = getItem(position).name
    return view
  }
  
  /**
   * Adapters holding equal stage lists compare equal, which matches hashCode.
   */
  override fun equals(other: Any?) = other === this || other is StageAdapter && other.stages == stages
  override fun hashCode() = stages.hashCode()
  
  /**
   * Falls back to 0 for an empty list or no match, because -1 is coerced into range.
   */
  fun findIndex(find: (Stage) -> Boolean): Int {
    return stages.takeIf { it.isNotEmpty() }
        ?.indexOfFirst(find)
        ?.coerceIn(0, stages.size - 1)
        ?: 0
  }
  
  fun setStages(newList: List<Stage>, enabled: Boolean) {
    stages = newList
    this.enabled = enabled
    notifyDataSetChanged()
  }
}
