package adapter

import com.mikepenz.fastadapter.IItem
import androidx.recyclerview.widget.RecyclerView
import sections.Section

/**
 * small interface which provides all "sections" within an adapter
 */
public interface SectionProvider<Item : IItem<out RecyclerView.ViewHolder>> {
    /**
     * May return null, which is distinct from an empty section list.
     */
    public fun getSections(): List<Section<Item>>?
}
