package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * Defines the base of an ExpandableItem to provide subItems rendered in the
 * main RV.
 */
public interface ExpandableItem<VH : RecyclerView.ViewHolder> : ModelItem<VH> {
    /**
     * provide a list of subItems which should be displayed if this item is expanded
     */
    public val subItems: List<SubItem<*>>?
}
