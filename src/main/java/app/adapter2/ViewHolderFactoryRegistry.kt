package app.adapter2

import adapter.FactoryRegistry
import adapter.ViewHolderFactory
import android.util.SparseArray
import androidx.recyclerview.widget.RecyclerView

class ViewHolderFactoryRegistry<ItemVHFactory : ViewHolderFactory<out RecyclerView.ViewHolder>> :
    FactoryRegistry<ItemVHFactory> {

    private val factories = SparseArray<ItemVHFactory>()
    /**
     * Returns false when the type already has a factory, leaving it untouched.
     */
    override fun register(type: Int, item: ItemVHFactory): Boolean {
        // only the first factory registered for a type is kept
        if (factories.indexOfKey(type) < 0) {
            factories.put(type, item)
            return true
        }
        return false
    }

    /**
     * indexOfKey is negative when the key is absent.
     */
    override fun hasFactory(viewType: Int): Boolean = factories.indexOfKey(viewType) >= 0

    override fun clear() = factories.clear()

    /**
     * An unregistered type has no entry here; check hasFactory first.
     */
    override fun get(viewType: Int): ItemVHFactory = factories[viewType]

}
