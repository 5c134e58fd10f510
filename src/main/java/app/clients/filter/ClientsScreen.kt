/*
 * Shows the client list inside a shared toolbar page, binding a RecyclerView, an empty view, a
 * loading view and a swipe-refresh layout to one ContactsViewModel. The view model comes lazily
 * from a Koin scope named after its class. Every view reads
 * viewModel.clientFilterStore.loadStateFlow, so the state alone decides what is shown. LIST or
 * REFRESH_LOADING shows the list, EMPTY or EMPTY_SEARCH shows the empty view, and LOADING shows
 * the loading view. onSelected sets up the filter menu item on first use and afterwards only shows
 * it again, and onDeselected hides it.
 */
package app.clients.filter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.R
import app.deals.list.DialogItem
import adapter.ItemAdapter
import app.ui.ContextUtils
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.bindOnRefresh
import app.ui.binding.bindRefreshing
import app.ui.binding.visibleIf
import app.callrecord.ClientCallTarget
import com.bluelinelabs.conductor.Controller
import com.belbero.ui.views.EmptyView
import app.contacts.ContactsViewModel
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import kotlinx.coroutines.flow.map
import app.navigation.NavScreen
import app.navigation.navigate
import org.koin.core.qualifier.named
import app.ui3.ToolbarPageCallback
import scroll.hint.StickyHintListener
import app.parcel.ListState
import app.inbox2.ContactItem
import app.ui4.setEmptyState
import app.ui4.setToolbarMenu

class ClientsScreen() : NavScreen(), ToolbarPageCallback {

  /** View model taken from a Koin scope that is closed through a lifecycle listener. */
  private val viewModel by lazy {
    val scopeId = ContactsViewModel::class.java.name
    val qualifier = named(ContactsViewModel::class.java.name)
    // The close listener is added only when this access creates the scope. The screen that creates
    // the scope closes it in its postDestroy, while a screen that finds the scope already open
    // shares it and never closes it.
    if (getKoin().getScopeOrNull(scopeId) == null) {
      addLifecycleListener(
          object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
              getKoin().getScopeOrNull(scopeId)?.close()
            }
          }
      )
    }
    getKoin()
        .getOrCreateScope(scopeId, qualifier)
        .get<ContactsViewModel>(ContactsViewModel::class, null, null)
  }

  override fun onSelected(toolbar: Toolbar) {
    val filterAction = toolbar.menu.findItem(R.id.filter)
    // An existing filter item means an earlier selection already inflated the menu and started
    // collecting filterActive, so the item is only made visible. This avoids inflating the menu
    // and starting collection a second time.
    if (filterAction != null) {
      filterAction.isVisible = true
    } else {
      val toolbarViewBinder = CoroutineViewBinder(toolbar, actionScope)
      toolbarViewBinder.view.setToolbarMenu(R.menu.clients_menu) {
        when (it.itemId) {
          R.id.filter -> {
            rootRouter.navigate(ClientsFilterScreen())
          }
        }
      }

      // The icon follows filterActive, so true gives ic_filter_active and false gives
      // ic_filter_inactive. The item is looked up again on each emission, and the update is
      // skipped when the item is not in the menu.
      toolbarViewBinder.collectFlow(viewModel.clientFilterStore.filterActive) {
        val filterButton = toolbarViewBinder.view.menu.findItem(R.id.filter)
        if (filterButton != null) {
          filterButton.setIcon(
              when (it) {
                true -> R.drawable.ic_filter_active
                false -> R.drawable.ic_filter_inactive
              }
          )
        }
      }
    }
  }

  override fun onDeselected(toolbar: Toolbar) {
    val filterAction = toolbar.menu.findItem(R.id.filter)
    // The item is hidden rather than removed, so the next onSelected finds it and skips the setup.
    if (filterAction != null) {
      filterAction.isVisible = false
    }
  }

  override fun createBinder(): NavScreen.ScreenBinder {
    return bindLayout(R.layout.clients_screen) { rootView ->
      bind<RecyclerView>(R.id.clients_list) {
            val floatingHelp = rootView.findViewById<TextView>(R.id.clients_floating_help)
            view.itemAnimator = null
            var layoutManager = LinearLayoutManager(view.context)
            view.layoutManager = layoutManager
            view.addItemDecoration(
                ListItemDecoration(
                    view.context,
                    ContextUtils.getColor(R.color.divider, view.context),
                )
            )

            val adapter = ItemAdapter<DecoratedItem<*>>()
            // Only a ContactItem click is consumed by returning true, and it opens
            // ClientCallTarget with the item's id. Every other item returns false, so the click is
            // reported as not handled.
            adapter.onClickListener = onClick@{ _, _, item, _ ->
              when (item) {
                is ContactItem -> {
                  navigateTo(ClientCallTarget(item.id), rootRouter)
                  return@onClick true
                }
              }

              return@onClick false
            }

            adapter.addEventHook(
                DialogItem.createClickBinding(
                    {
                      // The banner's first action opens who_calls_url. If no activity can handle
                      // that URL, it opens who_calls_fallback_url instead, and the banner is
                      // hidden afterwards in both paths. The second action only hides the banner.
                      try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(this@bindLayout.context.getString(R.string.who_calls_url)),
                            ),
                        )
                      } catch (e: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(this@bindLayout.context.getString(R.string.who_calls_fallback_url)),
                            ),
                        )
                      }
                      viewModel.hideBanner()
                    },
                    {
                      viewModel.hideBanner()
                    },
                ),
            )
            view.adapter = adapter

            viewModel.clientFilterStore.attach(view, adapter)

            // The layout manager is read again from the view after attach, so StickyHintListener
            // gets whatever manager the view holds at that point.
            layoutManager = view.layoutManager as LinearLayoutManager

            view.addOnScrollListener(
                StickyHintListener(floatingHelp, floatingHelp, layoutManager, adapter)
            )

            visibleIf(
                viewModel.clientFilterStore.loadStateFlow,
                predicate = {
                  it == ListState.LIST || it == ListState.REFRESH_LOADING
                },
            )
          }

      bind<EmptyView>(R.id.clients_empty) {
            // The first when decides visibility and the second fills in the content. EMPTY_SEARCH
            // uses the default empty state, while EMPTY sets the clients icon, title and message.
            // Other states leave the content unchanged because the view is hidden.
            collectFlow(viewModel.clientFilterStore.loadStateFlow) { state ->
              when (state) {
                ListState.EMPTY, ListState.EMPTY_SEARCH -> {
                  view.isVisible = true
                }

                else -> {
                  view.isVisible = false
                }
              }

              when (state) {
                ListState.EMPTY_SEARCH -> {
                  view.setEmptyState()
                }

                ListState.EMPTY -> {
                  view
                      .setIconRes(R.drawable.ic_empty_clients)
                      .setTitleRes(R.string.empty_clients_title)
                      .setMessageRes(R.string.empty_clients_message)
                }

                else -> {
                  // Do nothing
                }
              }
            }
          }

      // The loading view is shown only for LOADING. During REFRESH_LOADING the list stays visible
      // and only the refresh spinner shows progress.
      bind<View>(R.id.clients_loading) {
            visibleIf(
                viewModel.clientFilterStore.loadStateFlow,
                predicate = {
                  it == ListState.LOADING
                }
            )
          }

      bind<SwipeRefreshLayout>(R.id.clients_refresh) {
            bindOnRefresh {
              viewModel.clientFilterStore.setLoading(false)
            }
            // The spinner is on exactly while the state is REFRESH_LOADING, so it stops on its own
            // once the store leaves that state.
            bindRefreshing(
                viewModel.clientFilterStore.loadStateFlow.map {
                  it == ListState.REFRESH_LOADING
                }
            )
          }
    }
  }
}
