package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * An Item defines a single object within a list view
 * (a view with unknown amount of elements with a finite static types).
 * Main purpose of the item is to bind the actual view and to hold metaData of the view.
 */
public interface ModelItem<VH : RecyclerView.ViewHolder> : Identifiable {
    // identifier of this item
    override var identifier: Long

    /**
     * Mutable, unlike isEnabled and isExpandable, so selection state lives on the item and
     * survives view recycling. A ViewHolder may be reused by another item, so bindView must apply
     * this flag on every bind.
     */
    public var isSelected: Boolean

    /**
     * defines the type of this item
     */
    public val type: Int

    /**
     * defines if a item is enabled
     */
    public val isEnabled: Boolean

    /**
     * whether this item can be expanded
     */
    public val isExpandable: Boolean

    /**
     * binds the data of this item to the given viewHolder
     * this viewHolder may be a reused one
     *
     * @param holder  the viewHolder for this item
     * @param payloads the payloads provided by a notifyItemChange call
     */
    public fun bindView(holder: VH, payloads: List<Any>)

    /**
     * unBinds a ViewHolder which is no longer used by this item
     *
     * @param holder the ViewHolder which is no longer used by this item
     */
    public fun unbindView(holder: VH)

    /**
     * creates the ViewHolder for this item
     *
     * @return the ViewHolder which is associated to this item
     */
    public val viewHolderFactory: ViewHolderFactory<VH>

    /**
     * Get's called when a new view was attached to a ViewHolder
     *
     * @param holder the ViewHolder to which we attached the view
     */
    public fun onViewAttached(holder: VH)

    /**
     * Get's called when a view is getting destroyed, which contained a View previously attached with onViewAttached.
     *
     * @param holder the ViewHolder which is used by this item
     */
    public fun onViewDetached(holder: VH)

    /**
     * Get's called when a onFailedToRecycleView.
     *
     * @param holder the ViewHolder which is used by this item
     * @return true if the process was handled, otherwise false
     */
    public fun onViewFailedToRecycle(holder: VH): Boolean
}
