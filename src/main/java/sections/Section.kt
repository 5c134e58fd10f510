package sections

import adapter.ModelItem
import androidx.recyclerview.widget.RecyclerView

/**
 * One section of an adapter's items, as an [adapter.SectionProvider] hands them out.
 */
interface Section<Item : ModelItem<out RecyclerView.ViewHolder>>
