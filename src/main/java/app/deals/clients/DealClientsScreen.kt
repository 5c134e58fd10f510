/*
 * Shows the clients and organizations attached to one deal as a list, with an empty-state view, a
 * loading view and a floating button for attaching more. The deal id travels in the argument
 * bundle and keys the view model obtained from Koin, and the view model is cancelled after the
 * screen is destroyed. The view model's item and chat flows drive the list, the empty and loading
 * views and the button's visibility. Tapping a contact opens it, and long-pressing offers
 * detaching it. The button's sheet calls addSelectedClient or addSelectedOrganization on the view
 * model before navigating to a creation or picker screen.
 */
package app.deals.clients

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.EntityKind
import app.analytics.ListType
import app.callrecord.ClientCallTarget
import app.deals.R
import app.inbox2.ContactItem
import app.inbox2.ContactItem.ContactKind.CLIENT
import app.inbox2.ContactItem.ContactKind.ORGANIZATION
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import app.navigation.BaseScreen
import app.navigation.ViewAction
import app.navigation.navigate
import app.parcel.ContactMessage
import app.parcel.DirectedFlag
import app.parcel.OrganizationRef
import app.ui.ContextUtils
import app.ui.R as UiR
import app.ui.binding.visibility
import app.ui.binding.visibleIf
import app.ui3.ToastMessage
import app.ui4.bindSubtitle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dialog.ActionSheetDialog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import select.clients.SelectClientsFragment
import select.organizations.SelectOrganizationsFragment

class DealClientsScreen(private val dealId: Long) : BaseScreen(
    bundleOf("ARG_DEAL_ID" to dealId)
) {

    /**
     * Restores the screen from the same key the primary constructor writes; a missing key gives
     * 0L, as Bundle.getLong does.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_DEAL_ID"))

    /**
     * Lazy, so the Koin lookup and the lifecycle listener registration happen once per screen
     * instance, on first use.
     */
    private val presenter: DealClientsViewModel by lazy {
        val viewModel = getKoin().get<DealClientsViewModel> {
            parametersOf(dealId)
        }
        // Release the view model together with this screen
        addLifecycleListener(object : com.bluelinelabs.conductor.Controller.LifecycleListener() {
            override fun postDestroy(controller: com.bluelinelabs.conductor.Controller) {
                viewModel.cancelAll()
            }
        })
        viewModel
    }

    override fun onAction(action: ViewAction) {
        if (action is ToastMessage) action.show(view)
    }

    override fun onContextAvailable(context: Context) {
        // Error collection starts once a context exists; onAction shows only ToastMessage actions
        // and ignores every other kind.
        mainScope.launch { presenter.errors.collect { onAction(it) } }
    }

    override fun createBinder(): ScreenBinder = createLayoutBinder(R.layout.f) {
        bindView<Toolbar>(R.id.G) {
            view.setNavigationOnClickListener { router.handleBack() }
            bindSubtitle(presenter.chat.map { it.name })
        }
        bindView<RecyclerView>(R.id.g) {
            val items = app.items3.ItemAdapter<DecoratedItem<*>>()
            view.setItemAnimator(null)
            view.layoutManager = LinearLayoutManager(view.context)
            view.addItemDecoration(
                ListItemDecoration(view.context, ContextUtils.resolveColor(UiR.color.c, view.context))
            )
            // The outer adapter wraps the items adapter at index 0, and click and long-click
            // handling are attached to it. The click listener returns true for every item, but
            // only a ContactItem navigates: CLIENT to a call target, ORGANIZATION to an
            // organization.
            val adapter = adapter.ItemAdapter<DecoratedItem<*>>()
            adapter.addAdapter(0, items)
            adapter.onClickListener = { _, _, item, _ ->
                when (item) {
                    is app.inbox2.ContactItem -> when (item.kind) {
                        CLIENT -> navigateTo(ClientCallTarget(item.id), rootRouter)
                        ORGANIZATION -> navigateTo(OrganizationRef(item.id), rootRouter)
                    }
                }
                true
            }
            adapter.addEventHook(ContactItem.createLongClickBinder { client ->
                showClientActions(this@createLayoutBinder.context, client)
            })
            view.adapter = adapter
            // The list is hidden when empty while the view at R.id.f is shown for an empty list,
            // so for each emission exactly one of the two is visible.
            collectFlow(presenter.items) { list ->
                items.set(list)
                val visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
                view.visibility = visibility
            }
        }
        bindView<View>(R.id.f) {
            visibleIf(presenter.items) { it.isEmpty() }
        }
        bindView<View>(R.id.C) {
            // Waits only for the first item emission and then hides this view; later emissions
            // never show it again.
            binderScope.launch {
                presenter.items.first()
                view.visibility = View.GONE
            }
        }
        bindView<FloatingActionButton>(R.id.b) {
            view.setOnClickListener { showClientSelectDialog(this@createLayoutBinder.context) }
            // The add button is shown only while the chat is active.
            visibility(presenter.chat.map { it.isActive })
        }
    }

    private fun showClientActions(context: Context, client: ContactItem) =
        actionScope.launch {
            // Reads the chat once per long press; for an inactive chat no sheet appears, so
            // detaching is offered only while the chat is active.
            val chat = presenter.chat.first()
            if (chat.isActive) {
                val dialog = ActionSheetDialog(context, true) {}
                dialog.setTitleText(R.string.l)
                dialog.addActionRes(R.drawable.l, R.string.k) {
                    presenter.detachClient(client.id, client.kind)
                }
                if (dialog.hasActions()) dialog.show()
            }
        }

    private fun showClientSelectDialog(context: Context) = actionScope.launch {
        // Takes a snapshot of the current items, so the pickers below receive the ids already
        // attached at tap time, split by kind: CLIENT ids go to the client picker, ORGANIZATION
        // ids to the organization picker.
        val items = presenter.items.first()
        val clients = items.filterIsInstance<app.inbox2.ContactItem>()

        val dialog = ActionSheetDialog(context, true) {}
        dialog.setTitleText(R.string.q)
        dialog.addActionRes(R.drawable.o, R.string.n) {
            presenter.addSelectedClient()
            navigateTo(
                ContactMessage(EntityKind.DEAL, archived = true),
                rootRouter
            )
        }
        dialog.addActionRes(R.drawable.r, R.string.m) {
            presenter.addSelectedClient()
            val clientIds = clients
                .filter { it.kind == CLIENT }
                .map { it.id }
            rootRouter.navigate(SelectClientsFragment(false, clientIds))
        }
        dialog.addActionRes(R.drawable.c, R.string.p) {
            presenter.addSelectedOrganization()
            navigateTo(
                DirectedFlag(ListType.DEAL, true)
            )
        }
        dialog.addActionRes(R.drawable.r, R.string.o) {
            presenter.addSelectedOrganization()
            val ids = clients
                .filter { it.kind == ORGANIZATION }
                .map { it.id }
            rootRouter.navigate(SelectOrganizationsFragment(ids))
        }
        // The sheet is shown only if at least one action was added.
        if (dialog.hasActions()) dialog.show()
    }

    companion object
}
