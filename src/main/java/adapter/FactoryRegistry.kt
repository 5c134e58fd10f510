package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * A Registry where to register and get ViewHolderFactories
 */
public interface FactoryRegistry<ItemVHFactory : ViewHolderFactory<out RecyclerView.ViewHolder>> {

    /**
     * Register an ViewHolderFactory to a type
     *
     * @param type the type to register to
     * @param factory the factory which should be registered
     */
    public fun register(type: Int, factory: ItemVHFactory): Boolean

    /**
     * Get the factory by a given type
     *
     * @param type the type to get the factory for
     */
    public operator fun get(type: Int): ItemVHFactory?

    /**
     * Clear the registry
     */
    public fun clear()

    /**
     * @param type the type to look up
     * @return true if a factory is registered for the given type
     */
    public fun contains(type: Int): Boolean
}
