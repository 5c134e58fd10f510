/*
 * Shows an organization form field as either a chosen organization or two inputs, name and INN,
 * which are used to find an existing organization. Typing in either input updates state flows.
 * After an 800 ms pause, a repository search looks for an exact name-and-INN match, which the user
 * can adopt with a button. Adopting a match, picking one through the selection request, or
 * detaching all set selectedOrganization and push the new value into inputChannel. The Holder
 * mirrors these flows in its views, and the companion's event hook wires end-icon and row clicks
 * to caller callbacks.
 */
package app.attachment.field

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import adapter.ItemAdapter
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.organization.OrganizationRepository
import app.ui.binding.enabled
import app.ui.binding.visibility
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.input.InputFieldView
import com.google.android.material.button.MaterialButton
import com.belbero.model.contact.Organization
import com.belbero.model.properties.Property
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.results.loadOrganizations
import app.selection.UserSelectionRequest

class OrganizationFieldItem(
    override val property: Property,
    selected: Organization?,
    val enabled: Flow<Boolean>,
    parentJob: Job,
) : DecoratedItem<OrganizationFieldItem.Holder>(), ValueField<Organization?>, VisibilityProvider, KoinComponent {
    val nameQuery = MutableStateFlow("")
    val nameError = MutableStateFlow("")
    val innQuery = MutableStateFlow("")
    val innError = MutableStateFlow("")
    val selectedOrganization = MutableStateFlow(selected)
    /**
     * Non-null only while the current name and INN exactly match a search result; it decides
     * whether the use-matching button is shown.
     */
    val matchedOrganization = MutableStateFlow<Organization?>(null)

    /**
     * Created with default capacity, so it has no buffer and each send suspends until a receiver
     * takes the value; that is why every send runs inside scope.launch.
     */
    private val organizationChannel = Channel<Organization?>()
    private val loadingState = MutableStateFlow(false)
    private val organizationService: OrganizationRepository by inject()
    private val context: Context by inject()

    private var searchJob: Job? = null
    /**
     * The SupervisorJob is a child of parentJob, so cancelling parentJob stops the watcher,
     * searches and pending sends, while a failure in one launch leaves the others running.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob(parentJob))

    init {
        // Any edit drops the previous match; the search runs once typing pauses
        scope.launch {
            merge(nameQuery, innQuery).onEach {
                // Only a shown match put a message into innError, so it is cleared just then; an
                // error set through setValue stays while no match exists.
                if (matchedOrganization.value != null) innError.value = ""
                matchedOrganization.value = null
            }.debounce(800).collect { findOrganization(it) }
        }
    }

    /**
     * Visibility is backed by loadingState, which starts false; the INN input also reads it to
     * choose its IME options.
     */
    override val visible: MutableStateFlow<Boolean> get() = loadingState

    override val inputChannel: Channel<Organization?>
        get() = organizationChannel
    override val layoutRes: Int
        get() = R.layout.k
    override val type: Int
        get() = R.id.G

    override fun getViewHolder(v: View) = Holder(v)

    /**
     * Messages given from outside are shown under the INN input.
     */
    override fun setValue(message: String) {
        innError.value = message
    }

    class Holder(view: View) : CoroutineViewHolder<OrganizationFieldItem>(view) {
        val organizationName = view.findViewById<InputFieldView>(R.id.P)
        val organizationInn = view.findViewById<InputFieldView>(R.id.O)
        private val useMatchingButton = view.findViewById<MaterialButton>(R.id.d0)
        val existingOrganization = view.findViewById<OutlineLayout>(R.id.n)
        private val detachButton = view.findViewById<ImageButton>(R.id.l)

        val organizationNameView = view.findViewById<TextView>(R.id.p)
        val organizationInnView = view.findViewById<TextView>(R.id.o)

        override fun onItemAttached(item: OrganizationFieldItem) {
            launchBinding(organizationName) {
                enabled(item.enabled)
                bindText(item.nameQuery, true)
                bindErrorMessage(item.nameError)
            }
            launchBinding(organizationInn) {
                enabled(item.enabled)
                bindText(item.innQuery, true)
                bindErrorMessage(item.innError)
                collectFlow(item.visible) { last ->
                    item.applyImeOptions(view.editText, last)
                }
            }
            launchBinding(useMatchingButton) {
                // The button shows only while a match exists.
                visibility(item.matchedOrganization.map { org -> org != null })
            }
            launchBinding(detachButton) {
                visibility(item.enabled)
            }

            // Switches between the read-only display of a selected organization and the two
            // inputs; a null selection shows the inputs again.
            scope.launch {
                item.selectedOrganization.collect { user ->
                    val context = organizationNameView.context
                    existingOrganization.isVisible = user != null
                    organizationName.isVisible = user == null
                    organizationInn.isVisible = user == null
                    organizationNameView.text = user?.nameOrPlaceholder(context)
                    organizationInnView.text = user?.innOrPlaceholder(context)
                }
            }
        }

        /**
         * Listeners are set on each bind so clicks act on the item currently bound to this holder.
         */
        override fun bindView(item: OrganizationFieldItem, payloads: List<Any>) {
            detachButton.setOnClickListener {
                item.detachOrganization()
            }
            useMatchingButton.setOnClickListener {
                item.useMatchingOrganization()
            }
        }
    }

    /**
     * Does nothing without a match. Inputs and errors are cleared before the selection changes;
     * clearing the queries emits to the watcher, and the resulting blank search only cancels any
     * running one.
     */
    private fun useMatchingOrganization() {
        val matchingOrganization = matchedOrganization.value ?: return
        nameQuery.value = ""
        nameError.value = ""
        innQuery.value = ""
        innError.value = ""
        matchedOrganization.value = null
        selectedOrganization.value = matchingOrganization
        scope.launch {
            inputChannel.send(matchingOrganization)
        }
    }

    /**
     * Waits for the first organization delivered by the selection request, then stores and
     * forwards it the same way as an adopted match.
     */
    private fun waitForChooseOrganization() {
        scope.launch {
            val selection = UserSelectionRequest.loadOrganizations().first()
            selectedOrganization.value = selection
            inputChannel.send(selection)
        }
    }

    /**
     * Clearing the selection shows the inputs again and sends null to the receiver of
     * inputChannel.
     */
    private fun detachOrganization() {
        selectedOrganization.value = null
        scope.launch {
            inputChannel.send(null)
        }
    }

    private fun findOrganization(query: String?) {
        // The previous search is cancelled before the blank check, so blanking the last edited
        // input also drops a search in flight.
        searchJob?.cancel()

        if (query.isNullOrBlank()) {
            return
        }

        // The query is the text of whichever input changed last, and at most 10 results are
        // requested.
        searchJob = scope.launch(Dispatchers.IO) {
            val response = organizationService.organizations(query, 10)
            val organizations = response.data.orEmpty()
            // A match needs the name to equal the name input ignoring case and the INN to equal
            // the INN input exactly, both read when results arrive. For example, name "acme" and
            // INN "7701" match a result "ACME" with INN "7701", but not one with INN "7702".
            val alreadyExisted = organizations.firstOrNull { organization ->
                organization.name.equals(nameQuery.value, true) && organization.inn == innQuery.value
            }
            if (alreadyExisted != null) {
                matchedOrganization.value = alreadyExisted
                // The match is also reported under the INN input, with the found name put into the
                // message.
                innError.value = context.getString(R.string.l, alreadyExisted.name)
            }
        }
    }

    companion object {
        /**
         * Builds the event hook that routes end-icon and row clicks of this item's holders to the
         * given callbacks.
         */
        fun createDelegate(
            selectOrganization: (OrganizationFieldItem) -> Unit,
            openOrganization: (Long) -> Unit
        ): EventHook<DecoratedItem<*>> {
            return HolderBinder(selectOrganization, openOrganization)
        }

        private class HolderBinder(
            private val selectOrganization: (OrganizationFieldItem) -> Unit,
            private val openOrganization: (Long) -> Unit,
        ) : CustomEventHook<DecoratedItem<*>>() {

            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // An exact class comparison, so subclasses of Holder get no events; returning null
                // makes the hook skip the holder.
                if (viewHolder::class.java == Holder::class.java) {
                    val holder = viewHolder as Holder
                    return holder.itemView
                }
                return null
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                val holder = viewHolder as Holder
                holder.organizationName.inputLayout.setEndIconOnClickListener {
                    // Looks up the item bound to the holder at click time; if there is none, the
                    // click is ignored.
                    val item = ItemAdapter.getHolderItem(holder) as OrganizationFieldItem? ?: return@setEndIconOnClickListener
                    this.selectOrganization(item)
                    // The selection callback runs first, then the item waits for the organization
                    // the user picks.
                    item.waitForChooseOrganization()
                }
                // Tapping the row opens the selected organization by its id; without a selection
                // the tap does nothing.
                holder.itemView.setOnClickListener {
                    val item = ItemAdapter.getHolderItem(holder) as OrganizationFieldItem? ?: return@setOnClickListener
                    val org = item.selectedOrganization.value ?: return@setOnClickListener
                    this.openOrganization(org.id)
                }
            }
        }
    }
}
