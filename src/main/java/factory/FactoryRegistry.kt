package factory

import adapter.AdapterEventListener
import adapter.ModelItem
import androidx.recyclerview.widget.RecyclerView

object FactoryRegistry {

    private val factories = linkedMapOf<Class<out AdapterEventListener<out ModelItem<out RecyclerView.ViewHolder>>>, TypeFactory<*>>()

    fun register(factory: TypeFactory<*>) {
        // Registering another factory for the same itemClass replaces the earlier one.
        factories[factory.itemClass] = factory
    }

}
