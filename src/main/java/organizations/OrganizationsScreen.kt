/*
 * Shows a list of organizations driven by the tagFilterStore of a ContactsViewModel taken from a
 * shared Koin scope. Every view binding reads the same loadStateFlow. The list shows for LIST and
 * REFRESH_LOADING, the empty view for EMPTY and EMPTY_SEARCH, the progress view for LOADING, and
 * the swipe spinner for REFRESH_LOADING. Tapping a ContactItem navigates to that organization by
 * its id. Pull-to-refresh calls setLoading(false) on the store.
 */
package organizations

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapter.ItemAdapter
import app.contacts.ContactsViewModel
import app.inbox2.ContactItem
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import app.navigation.NavScreen
import app.parcel.ListState
import app.parcel.OrganizationRef
import app.resources.Colors
import app.resources.EmptyIcons
import app.resources.EmptyTexts
import app.resources.Layouts
import app.resources.ViewIds
import app.ui.ContextUtils.resolveColor
import app.ui.binding.bindRefreshing
import app.ui.binding.visibleIf
import app.ui4.setEmptyState
import com.bluelinelabs.conductor.Controller
import org.koin.core.qualifier.named
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.flow.map
import scroll.hint.StickyHintListener

class OrganizationsScreen : NavScreen() {

    /** View model taken from the Koin scope the contacts host shares with its pages. */
    private val viewModel by lazy {
        val scopeId = ContactsViewModel::class.java.name
        // Only a screen that finds the scope missing when the view model is first read registers
        // the cleanup. That screen closes the scope after it is destroyed. Screens that find the
        // scope already open reuse it and never close it.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // The scope id and its qualifier are both the view model's class name, so every screen
        // using this id shares one scope.
        getKoin().getOrCreateScope(scopeId, named(scopeId)).get<ContactsViewModel>(ContactsViewModel::class, null, null)
    }

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(Layouts.organizations) { rootView ->

        bindView<RecyclerView>(ViewIds.list) {
            view.itemAnimator = null
            view.layoutManager = LinearLayoutManager(view.context)
            view.addItemDecoration(ListItemDecoration(view.context, resolveColor(Colors.divider, view.context)))
            val adapter = ItemAdapter<DecoratedItem<*>>()
            // Returns true only for ContactItem taps, which navigate. Any other item returns false
            // and is left unhandled.
            adapter.onClickListener = { _, _, item, _ ->
                when (item) {
                    is ContactItem -> {
                        navigateTo(OrganizationRef(item.id), router)
                        true
                    }
                    else -> false
                }
            }

            view.adapter = adapter

            val floatingHint = rootView.findViewById<TextView>(ViewIds.contactsFloatingHelp)
            view.addOnScrollListener(
                StickyHintListener(
                    floatingHint,
                    floatingHint,
                    view.layoutManager as LinearLayoutManager,
                    adapter
                )
            )

            // The list stays visible during REFRESH_LOADING, so existing rows remain on screen
            // while a pull-to-refresh runs.
            viewModel.tagFilterStore.attach(view, adapter)
            visibleIf(viewModel.tagFilterStore.loadStateFlow) { it == ListState.LIST || it == ListState.REFRESH_LOADING }
        }

        bindView<EmptyView>(ViewIds.empty) {
            collectFlow(viewModel.tagFilterStore.loadStateFlow) { state ->

                view.isVisible = when (state) {
                    ListState.EMPTY,
                    ListState.EMPTY_SEARCH -> true
                    else -> false
                }

                // EMPTY shows the add-organization icon and texts, and EMPTY_SEARCH uses
                // setEmptyState. Other states leave the content unchanged, since the view is
                // hidden then.
                when (state) {
                    ListState.EMPTY -> view.setIconRes(EmptyIcons.process).setTitleRes(EmptyTexts.emptyOrganizationsAddTitle)
                        .setMessageRes(EmptyTexts.emptyOrganizationsAddMessage)

                    ListState.EMPTY_SEARCH -> view.setEmptyState()
                    else -> Unit
                }
            }
        }

        bindView<View>(ViewIds.progress) {
            visibleIf(viewModel.tagFilterStore.loadStateFlow) { state -> state == ListState.LOADING }
        }

        bindView<SwipeRefreshLayout>(ViewIds.refresh) {
            view.setOnRefreshListener { viewModel.tagFilterStore.setLoading(false) }
            // The spinner follows REFRESH_LOADING only, so a plain LOADING state shows the
            // progress view instead.
            bindRefreshing(viewModel.tagFilterStore.loadStateFlow.map { it == ListState.REFRESH_LOADING })
        }
    }
}
