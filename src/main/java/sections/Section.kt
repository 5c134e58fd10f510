package sections

import com.mikepenz.fastadapter.IItem
import androidx.recyclerview.widget.RecyclerView

/**
 * One section of an adapter's items, as an [adapter.SectionProvider] hands them out.
 */
interface Section<Item : IItem<out RecyclerView.ViewHolder>>
