package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * Defines the base of an ListItem to be used as subItem of an ExpandableItem
 */
public interface SubItem<VH : RecyclerView.ViewHolder> : ModelItem<VH>
