package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * An item which is both an [ExpandableItem] and a [SubItem].
 */
public interface ExpandableSubItem<VH : RecyclerView.ViewHolder> : ExpandableItem<VH>,
    SubItem<VH> {
    /**
     * whether the subItems are expanded automatically
     */
    public val isAutoExpanded: Boolean
}
