/*
 * A list item for a deal field that holds a client, an organization or nothing. The chosen value
 * lives in the linkable state flow and an error text lives in message. Once the holder is
 * attached, it maps both flows into visibility, text, hint, icon and error bindings, so any write
 * to the flows updates the row. The clear button resets both flows to null, and the companion's
 * event hook sends outline clicks to a selection callback supplied by the caller.
 */
package app.attachment.field

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.fields.R
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.binding.text
import app.ui.binding.visibility
import co.quateto.core.model.linkable.DealLinkable
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.errorMessage
import co.quateto.core.ui.view.hint
import co.quateto.core.ui.view.icon
import com.belbero.model.contact.Client
import com.belbero.model.contact.Organization
import com.belbero.model.properties.Property
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import org.koin.core.component.KoinComponent

class ClientFieldItem(
    override val property: Property,
    private val enabled: Flow<Boolean>,
    client: Client?,
    organization: Organization?
) : DecoratedItem<ClientFieldItem.Holder>(), ValueField<DealLinkable>, KoinComponent {

    /**
     * The client wins when both are given, so the organization is then ignored; with neither, the
     * field starts as null and shows the placeholder.
     */
    @JvmField
    val linkable: MutableStateFlow<DealLinkable?> = MutableStateFlow(
        when {
            client != null -> DealLinkable.Client(client)
            organization != null -> DealLinkable.Organization(organization)
            else -> null
        }
    )

    @JvmField
    val message = MutableStateFlow<String?>(null)

    /**
     * The string goes into the error text, not into linkable; the outline's errorMessage binding
     * displays it.
     */
    override fun setValue(message: String) {
        this.message.value = message
    }

    override val layoutRes = R.layout.field_client
    override val inputChannel = Channel<DealLinkable>()

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    override val type: Int = R.id.client_field_item

    class Holder(itemView: View) : CoroutineViewHolder<ClientFieldItem>(itemView) {

        private val placeholder = itemView.findViewById<AppCompatTextView>(R.id.placeholder_text)
        private val container = itemView.findViewById<FrameLayout>(R.id.client_selected_container)
        private val existingTitle = itemView.findViewById<AppCompatTextView>(R.id.title_text_view)
        private val existingSubtitle =
            itemView.findViewById<AppCompatTextView>(R.id.subtitle_text_view)

        private val clearButton = itemView.findViewById<ImageButton>(R.id.clear_button)

        val outline = itemView.findViewById<OutlineLayout>(R.id.client_outline)

        override fun onItemAttached(item: ClientFieldItem) {

            // The placeholder and the container use opposite conditions, so exactly one of them is
            // visible at a time.
            launchBinding(placeholder) {
                visibility(item.linkable.map { it == null })
            }

            launchBinding(container) {
                visibility(item.linkable.map { it != null })
            }

            launchBinding(existingTitle) {
                // mapNotNull drops null emissions, so the title keeps its last text while the
                // container is hidden after a clear.
                text(item.linkable.mapNotNull { it?.title(existingTitle.context) })
            }

            launchBinding(existingSubtitle) {
                text(item.linkable.mapNotNull { it?.subtitle(existingSubtitle.context) })
            }

            launchBinding(outline) {
                hint(item.linkable.map { it?.typeText() })
                // An empty field, or a value without a type icon, falls back to the person icon.
                icon(item.linkable.map { it?.typeIcon() ?: R.drawable.ic_person_stroke })
                errorMessage(item.message)
            }

            launchBinding(clearButton) {
                // Clearing also resets the message, so an error tied to the old value does not
                // stay on screen.
                view.setOnClickListener {
                    item.linkable.value = null
                    item.message.value = null
                }
            }
        }

        /**
         * Left empty because every view is driven by the flow bindings started in onItemAttached.
         */
        override fun bindView(item: ClientFieldItem, payloads: List<Any>) {}
    }

    companion object {
        // Opens the client selection when the outline of a client field is clicked.
        fun createClickDelegate(selectClient: () -> Unit): EventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The exact class comparison skips subclasses of Holder, and returning null
                    // means no event is attached for other items.
                    return if (viewHolder.javaClass == Holder::class.java)
                        (viewHolder as Holder).itemView
                    else null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    (viewHolder as Holder).outline.setOnClickListener {
                        selectClient()
                    }
                }
            }

    }
}
