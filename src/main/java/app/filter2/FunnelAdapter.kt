/*
 * Lists funnels by name, greying out and disabling those limited by plan; setFunnels replaces the
 * list and refreshes the attached views.
 */
package app.filter2

import android.view.View
import android.widget.TextView
import co.quateto.core.model.crm.Funnel

class FunnelAdapter : BaseViewAdapter() {
  private var funnels: List<Funnel> = listOf()
  
  override fun bindView(view: View, position: Int, isMainView: Boolean) {
    val textView = view as TextView
    val funnel = getItem(position) as Funnel
    textView.text = funnel.name
    textView.isEnabled = !funnel.limitedByPlan
  }
  
  /**
   * Returns 0 when the list is empty or nothing matches, since the -1 from indexOfFirst is coerced
   * up to 0; a match at index 2 stays 2.
   */
  fun findIndex(find: (Funnel) -> Boolean): Int {
    return funnels.takeIf { it.isNotEmpty() }
        ?.indexOfFirst(find)
        ?.coerceIn(0, funnels.size - 1)
        ?: 0
  }
  
  override fun areAllItemsEnabled() = false
  fun setFunnels(newList: List<Funnel>) {
    funnels = newList
    notifyDataSetChanged()
  }
  
  override fun getCount() = funnels.size
  override fun getItem(position: Int): Any = funnels[position]
  override fun getItemId(position: Int) = 0L
  override fun isEnabled(position: Int) = !funnels[position].limitedByPlan
}
