/*
 * Shows a client's inbox contacts in a list and lets the user detach one through an action sheet.
 * The client id and contact ids are stored in the screen's Bundle, so the second constructor can
 * rebuild the screen from it, and the same values are passed to a view model obtained from Koin.
 * That view model's contacts and loading flows fill the list and decide whether the list, the
 * empty view or the progress bar is visible. A detach returns a result that goes to onAction.
 */
package inbox.contacts

import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.belbero.model.inbox.InboxContact
import com.belbero.ui.views.EmptyView
import app.inbox.R
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.res.ColorIds
import com.bluelinelabs.conductor.Controller
import app.ui.binding.visibility
import app.ui.ContextUtils.resolveColor
import app.ui3.ToastMessage
import app.ui4.setNavigationClickListener
import app.ui4.setWithDiffCalculation
import dialog.ActionSheetDialog
import inbox.item.ContactItem
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf

class InboxContactsScreen(
    private val clientId: Long,
    private val inboxContactIds: List<Long>,
) : NavScreen(
    bundleOf(
        ARG_CLIENT_ID to clientId,
        ARG_CONTACT_IDS to inboxContactIds.toLongArray(),
    )
) {

    /**
     * Rebuilds the screen from its saved arguments; a missing contact-id array becomes an empty
     * list instead of null.
     */
    constructor(bundle: Bundle) : this(
        clientId = bundle.getLong(ARG_CLIENT_ID),
        inboxContactIds = bundle.getLongArray(ARG_CONTACT_IDS)?.toList().orEmpty(),
    )

    /**
     * Lazy, so the view model is resolved on first use, with the same client id and contact ids
     * the screen was built with.
     */
    private val presenter by lazy {
        getKoin().get<InboxContactsViewModel> { parametersOf(clientId, inboxContactIds) }.also { viewModel ->
            // Clears the view model once this screen is destroyed
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    viewModel.cancelAll()
                }
            })
        }
    }

    /**
     * The only sub-adapter of the list's FastAdapter, registered at index 0 and refilled on each
     * contacts emission.
     */
    private val contactItems = ItemAdapter<DecoratedItem<*>>()

    override fun createBinder() = bindLayout(R.layout.inbox_contacts) {
        bind<MaterialToolbar>(R.id.toolbar) {
            setNavigationClickListener { router.popCurrentController() }
        }

        bind<RecyclerView>(R.id.recycler) {
            view.itemAnimator = null
            view.layoutManager = LinearLayoutManager(view.context)
            view.addItemDecoration(
                ListItemDecoration(
                    context = view.context,
                    dividerColor = resolveColor(ColorIds.DIVIDER, view.context)
                )
            )

            view.adapter = FastAdapter<DecoratedItem<*>>().apply {
                addAdapter(0, contactItems)
                addEventHook(
                    ContactItem.createClickBinder {
                        // Tapping a contact row opens the action sheet, using the binder's
                        // context.
                        showInboxContactActions(it.inboxContact, this@bindLayout.context)
                    }
                )
            }

            collectFlow(presenter.contacts) { contacts ->
                contactItems.setWithDiffCalculation(contacts)
            }

            // The list is visible only when loading has finished and at least one contact exists;
            // for example, not loading with 3 contacts shows it, while loading hides it whatever
            // the count.
            visibility(
                combine(
                    presenter.loading,
                    presenter.contacts,
                ) { isLoading, contacts ->
                    !isLoading && contacts.isNotEmpty()
                }
            )
        }

        // This is the complement among non-loading states, so the list and the empty view never
        // show together, and both hide while the progress bar shows.
        bind<EmptyView>(R.id.empty) {
            visibility(
                combine(
                    presenter.loading,
                    presenter.contacts,
                ) { isLoading, contacts ->
                    !isLoading && contacts.isEmpty()
                }
            )
        }

        bind<ProgressBar>(R.id.progress) {
            visibility(presenter.loading)
        }

    }

    /**
     * Results other than ToastMessage are ignored.
     */
    override fun onAction(action: RequestResult) {
        if (action is ToastMessage) {
            action.show(view)
        }
    }

    private fun showInboxContactActions(contact: InboxContact, context: Context) {
        ActionSheetDialog(context, true) {}.apply {
            setTitleText(R.string.inbox_contact_actions_title)
            addActionRes(
                R.drawable.ic_remove, R.string.inbox_contact_detach
            ) {
                // The detach runs as a coroutine in actionScope, and its result is routed through
                // onAction.
                actionScope.launch {
                    onAction(presenter.detachInboxContact(contact.id))
                }
            }
        }.takeIf { it.hasActions() }?.show()
    }

    companion object {
        private const val ARG_CLIENT_ID = "ARG_CLIENT_ID"
        private const val ARG_CONTACT_IDS = "ARG_CONTACT_IDS"
    }
}
