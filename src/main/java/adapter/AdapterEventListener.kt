package adapter

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Defines the hooks an [ItemAdapter] calls for its events.
 */
public interface AdapterEventListener<Item : ModelItem<out RecyclerView.ViewHolder>> {
    /**
     * Callback which will get called when we need to set the data.
     *
     * @param items the data to be set.
     * @param replace defines if the existing items should be replaced.
     */
    public fun onItemsSet(items: List<Item>, replace: Boolean)

    /**
     * Callback which will get called when items get inserted into the [ItemAdapter].
     *
     * @param position the new item position.
     * @param itemCount the added item count.
     */
    public fun onItemRangeInserted(position: Int, itemCount: Int)

    /**
     * Callback which will get called when items of the [ItemAdapter] change.
     *
     * @param position the item's position.
     * @param itemCount the number of changed items.
     */
    public fun onItemRangeChanged(position: Int, itemCount: Int, payload: Any?)

    /**
     * Callback which will get called when items of the [ItemAdapter] get moved.
     *
     * @param fromPosition the item's original position.
     * @param toPosition the new item position.
     */
    public fun onItemRangeMoved(fromPosition: Int, toPosition: Int)

    /**
     * Callback which will get called when the [ItemAdapter] displayed items are cleared.
     */
    public fun onClear()

    /**
     * Callback which will get called when the [ItemAdapter] displayed items are removed.
     *
     * @param position the new item position.
     * @param itemCount the removed item count.
     */
    public fun onItemRangeRemoved(position: Int, itemCount: Int)

    /**
     * Callback which will get called when the [ItemAdapter] displayed items get touched.
     *
     * @param view the tapped view.
     * @param event the motion event.
     * @param position the position of the tapped view.
     * @return true if the event has been consumed, false otherwise.
     */
    public fun onTouch(view: View, event: MotionEvent, position: Int, adapter: ItemAdapter<Item>, item: Item): Boolean

    /**
     * Callback which will get called when the [ItemAdapter] displayed items get clicked.
     *
     * @param view the clicked view.
     * @param position the position of the clicked view.
     * @return true if the event has been consumed, false otherwise.
     */
    public fun onClick(view: View, position: Int, adapter: ItemAdapter<Item>, item: Item): Boolean

    /**
     * Callback which will get called when the [ItemAdapter] displayed items get long clicked.
     *
     * @param view the clicked view.
     * @param position the position of the clicked view.
     * @return true if the event has been consumed, false otherwise.
     */
    public fun onLongClick(view: View, position: Int, adapter: ItemAdapter<Item>, item: Item): Boolean

    /**
     * Callback which will get called when the [ItemAdapter] gets filtered.
     *
     * @param constraint the filter input.
     */
    public fun onPerformFiltering(constraint: CharSequence)
}
