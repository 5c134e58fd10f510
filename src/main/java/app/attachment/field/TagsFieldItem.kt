/*
 * Shows a form field whose value is a set of tag IDs, drawn as chips with a "+N" counter for tags
 * beyond the first five. The selected IDs live in a state flow; a derived flow loads Tag objects
 * for the first five, and the holder redraws the chips on each load. Selection changes arrive
 * through the global event bus, either as a full replacement or as attach/detach/delete changes. A
 * companion event hook sends clicks on the row to one callback and clicks on its action button to
 * another. Cancelling the given parent job stops both loading and event handling.
 */
package app.attachment.field

import adapter.ItemAdapter
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.enabled
import app.ui4.addChip
import co.quateto.core.model.TagsUpdateEvent
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.fields.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.belbero.model.properties.Property
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.events.EventBus
import app.coroutines.collectIn
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import app.ui.dpToPx

class TagsFieldItem(
    override val property: Property,
    val enabled: Flow<Boolean>,
    getTags: suspend (List<Long>) -> List<Tag>,
    initialIds: List<Long>,
    parentJob: Job,
    private val actionIcon: Int = R.drawable.ic_tags_add
) : DecoratedItem<TagsFieldItem.Holder>(), PropertyItem<List<Tag>> {
    override val type = R.id.tagsFieldItem
    override val layoutRes = R.layout.item_tags_field

    /**
     * Child of parentJob through a SupervisorJob, so cancelling the parent stops every coroutine
     * here, while one failing child does not cancel its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob(parentJob))

    /**
     * Holds the full selection, not just the five loaded tags; value and the "+N" counter read it.
     */
    val selectedIds = MutableStateFlow(initialIds)

    // Only the first five tags are loaded; the rest are shown as a "+N" counter.
    val tags = selectedIds.map { ids -> getTags(ids.take(5)) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val inputChannel = Channel<List<Tag>>()
    override val value: List<Long> get() = selectedIds.value

    init {
        EventBus.events.collectIn(scope) { event ->
            if (event is TagsUpdateEvent && event.propertyId == TagPropertyId.fromProperty(property)) {
                // A non-null selected list replaces the whole selection; otherwise the event is
                // applied as changes to the current IDs.
                if (event.selected != null) {
                    selectedIds.value = event.selected.orEmpty().map { it.id }
                } else {
                    // Attached IDs are appended before detached and deleted ones are removed, so
                    // an ID in both ends up removed; e.g. [1,2] + [2,3] - [1] gives [2,2,3], which
                    // distinct turns into [2,3].
                    selectedIds.value = (selectedIds.value
                            + event.attached.map { it.id }
                            - event.detached.map { it.id }
                            - event.deleted)
                        .distinct()
                }
            }
        }
    }

    override fun setValue(message: String) {}

    override fun getViewHolder(v: View) = Holder(v)

    class Holder(view: View) : CoroutineViewHolder<TagsFieldItem>(view) {
        private val outlineLayout = view as OutlineLayout
        private val chipGroup = view.findViewById<ChipGroup>(R.id.tagsChipGroup)
        private val placeholderView = view.findViewById<TextView>(R.id.tagsPlaceholder)
        val actionButton = view.findViewById<MaterialButton>(R.id.tagsActionButton)

        override fun onItemAttached(item: TagsFieldItem) {
            // Both the row and the action button follow the item's enabled flow, so a disabled
            // field ignores taps in both places.
            launchBinding(itemView) {
                enabled(item.enabled)
            }

            launchBinding(actionButton) {
                enabled(item.enabled)
            }

            // Each tags emission redraws the chips, while the placeholder shows only when no tags
            // are loaded.
            collectSafely(item.tags, "tags") { tags ->
                placeholderView.isVisible = tags.isEmpty()
                chipGroup.isGone = tags.isEmpty()
                outlineLayout.updateHintVisibility(tags.isNotEmpty())

                // Old chips are cleared first so a redraw never stacks on the previous chips.
                chipGroup.removeAllViews()
                for (tag in tags) {
                    val chip = addChip(chipGroup, tag.id, tag.name, null).apply {
                        chipBackgroundColor = ColorStateList.valueOf(tag.color(context))
                        setTextColor(ContextCompat.getColor(itemView.context, R.color.tagsText))
                        setOnClickListener {
                            // A chip click is forwarded to the row only when the row is enabled,
                            // so it reaches the same showTags listener as a row tap.
                            if (itemView.isEnabled) {
                                itemView.performClick()
                            }
                        }
                    }
                    chipGroup.addView(chip)
                }

                // Counts the full selection rather than the loaded tags: with 8 selected IDs, 5
                // chips are drawn and the counter reads "+3".
                val tagsCount = item.selectedIds.value.size
                if (tagsCount > 5) {
                    val count = buildCountView(chipGroup.context, tagsCount - 5)
                    chipGroup.addView(count)
                }
            }
        }

        private fun buildCountView(context: Context, count: Int): TextView {
            return TextView(chipGroup.context).apply {
                text = "+$count"
                gravity = Gravity.CENTER
                TextViewCompat.setTextAppearance(this, R.style.TagsCountText)
                setTextColor(ContextCompat.getColor(context, R.color.tagsCount))

                // Fixed 28dp height so the counter lines up with the chips around it.
                layoutParams = ChipGroup.LayoutParams(
                    ChipGroup.LayoutParams.WRAP_CONTENT,
                    28.dpToPx()
                )
            }
        }

        // Sets only the static text and icon from the property; the chips come from the collection
        // started in onItemAttached.
        override fun bindView(item: TagsFieldItem, payloads: List<Any>) {
            placeholderView.text = item.property.name
            outlineLayout.setHint(item.property.name)
            actionButton.setIconResource(item.actionIcon)
        }
    }

    companion object {
        fun createBinder(
            showTags: (TagsFieldItem) -> Unit,
            addTags: (TagsFieldItem) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Exact class match, so subclasses of Holder get no listeners.
                    if (viewHolder.javaClass == Holder::class.java) {
                        return viewHolder.itemView
                    }
                    return null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    val holder = viewHolder as Holder

                    holder.itemView.setOnClickListener {
                        // The lookup can yield null, for example when the holder is not bound; the
                        // click is then ignored.
                        val item = ItemAdapter.getHolderItem(holder) as TagsFieldItem? ?: return@setOnClickListener
                        showTags(item)
                    }
                    holder.actionButton.setOnClickListener {
                        val item = ItemAdapter.getHolderItem(holder) as TagsFieldItem? ?: return@setOnClickListener
                        addTags(item)
                    }
                }
            }
        }
    }
}
