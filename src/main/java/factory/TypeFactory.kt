package factory

import adapter.AdapterEventListener
import adapter.ModelItem
import androidx.recyclerview.widget.RecyclerView

/**
 * Factory whose itemClass is the key FactoryRegistry stores it under.
 */
interface TypeFactory<T : AdapterEventListener<out ModelItem<out RecyclerView.ViewHolder>>> {

    val itemClass: Class<T>

}
