package adapter

import androidx.recyclerview.widget.RecyclerView

abstract class AbstractAdapterItem<Item : ModelItem<out RecyclerView.ViewHolder>> : ItemList<Item> {
  override var adapter: ItemAdapter<Item>? = null
  override var order: Int = -1

  /**
   * Only delegates to the inherited default.
   */
  override fun getItemAt(index: Int): Item? = super.getItemAt(index)
}
