package adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * defines the public API for the hooks to define custom listeners
 */
public interface ClickHooks<Item : ModelItem<out RecyclerView.ViewHolder>> {
    /**
     * Hook to define custom click listeners for an item view.
     *
     * The first param is the `view` which provided this clickHook.
     * The second param is a reference to our [ItemList].
     * The third param is a reference to the related [ModelItem].
     * The fourth param holds the index which was responsible for this binding.
     *
     * The returned value tells whether the click was consumed.
     */
    public val clickHook: Function4<View, ItemList<Item>, Item, Int, Boolean>?

    /**
     * @see [clickHook]
     */
    public val longClickHook: Function4<View, ItemList<Item>, Item, Int, Boolean>?
}
