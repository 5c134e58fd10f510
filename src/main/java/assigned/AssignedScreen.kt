/*
 * Shows the users assigned to a client, organization, funnel or deal, as picked by the deeplink,
 * and lets the user open a user, remove an assignment or add one. The state of the view model's
 * list decides what is visible: the list, the empty view, the progress indicator or the refresh
 * spinner. Pull-to-refresh and the error retry both call reset on that list. The deeplink is
 * stored in the arguments bundle so that the bundle constructor can rebuild the screen. If the
 * deeplink is missing, it falls back to id -1 and CLIENT.
 */
package assigned

import adapter.ItemAdapter
import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import binding.bindOnRefresh
import binding.bindRefreshing
import binding.bindShow
import co.quateto.core.misc.ScreenComponent
import co.quateto.core.model.SelectableUser
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belbero.model.user.User
import com.belbero.ui.views.EmptyView
import app.parcel.ListState
import common.UserDeeplink
import app.items2.UserItem
import kotlinx.coroutines.flow.map
import app.items3.DecorationHelper
import app.items3.ListDataSource
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import app.navigation.NavScreen
import screen.navigate
import app.ui4.setNavigationClickListener
import app.items3.DecoratedItem
import co.quateto.core.misc.showUserActions
import app.organization.screen.observe

/**
 * The "responsible_deeplink" key must match the one read in the bundle constructor. If only one of
 * them changes, restored screens silently get the fallback deeplink.
 */
class AssignedScreen(private val deeplink: AssignedDeeplink) :
    NavScreen(Bundle().apply { putParcelable("responsible_deeplink", deeplink) }),
    ScreenComponent {

    /**
     * ViewModel instance bound to this screen.
     */
    private val viewModel: AssignedViewModel by inject { parametersOf(deeplink) }

    /**
     * Restores the screen from its saved arguments.
     * @param bundle the arguments holding the deeplink.
     */
    constructor(bundle: Bundle) : this(
        bundle.getParcelable<AssignedDeeplink>("responsible_deeplink")
            ?: AssignedDeeplink(-1L, AssignedType.CLIENT)
    )

    override fun createBinder() = bindLayout(R.layout.f_responsible) {
        bind<Toolbar>(R.id.bar) {
            // The when is an expression with no else branch, so each new AssignedType must get a
            // title here before the code compiles.
            view.title = this@bindLayout.context.getString(when (deeplink.type) {
                AssignedType.CLIENT -> R.string.label_assigned_screen_client
                AssignedType.ORGANIZATION -> R.string.label_assigned_screen_organization
                AssignedType.FUNNEL -> R.string.label_assigned_screen_funnel
                AssignedType.DEAL -> R.string.label_assigned_screen_deal
            })

            setNavigationClickListener {
                // Only this screen is popped, from its own router. Opening a user and adding an
                // assignment go through rootRouter instead.
                router.popController(this@AssignedScreen)
            }
        }

        bind<RecyclerView>(R.id.list) {
            view.run {

                val layoutManager = LinearLayoutManager(context)

                itemAnimator = null
                setLayoutManager(layoutManager)

                val divider = DecorationHelper

                addItemDecoration(divider.createItemDecoration())
                divider.setDividerColor(ContextCompat.getColor(context, R.color.divider))

                val adapter = ItemAdapter<DecoratedItem<*>>()

                // Actions open the sheet for the row's user. A tap opens that user's screen on the
                // root router, but nothing happens on the current user's own row.
                adapter += UserItem.createClickBinder(onActions = { user ->
                    showUserActions(view.context, user.user)
                }, onClick = { user ->
                    if (!viewModel.isCurrentUser(user.user.id))
                        navigateTo(UserDeeplink(user.user.id), rootRouter)
                })

                // The adapter is set on the RecyclerView first and then handed, with the view, to
                // the view model's list.
                this.adapter = adapter

                viewModel.list.attach(view, adapter)

                // The list is visible while it has content, including during a pull-to-refresh
                bindShow(viewModel.list.state.map { it == ListState.LIST || it == ListState.REFRESH_LOADING })
            }
        }

        bind<FloatingActionButton>(R.id.add) {
            view.setOnClickListener {
                // The new screen gets the same deeplink, so added assignments apply to the entity
                // this screen shows.
                rootRouter.navigate(AddAssignedScreen(deeplink))
            }
        }

        bind<EmptyView>(R.id.list_empty_view) {
            // This visibility condition is repeated in the second EmptyView binding below, so edit
            // both together.
            bindShow(viewModel.list.state.map { it == ListState.EMPTY || it == ListState.EMPTY_SEARCH || it == ListState.ERROR })
        }

        bind<SwipeRefreshLayout>(R.id.list_container) {
            // The spinner shows only for REFRESH_LOADING; the first load shows the progress
            // indicator instead.
            bindRefreshing(viewModel.list.state.map { it == ListState.REFRESH_LOADING })
            bindOnRefresh { viewModel.list.reset() }
        }

        bind<CircularProgressIndicator>(R.id.progress) {
            observe(viewModel.list.state) {
                // The indicator shows only for LOADING; any other state hides it, including
                // REFRESH_LOADING.
                if (it == ListState.LOADING) view.show() else view.hide()
            }
        }

        // Shows on EMPTY, EMPTY_SEARCH or ERROR and sets the content for EMPTY and ERROR; other
        // states leave the last content in place.
        bind<EmptyView>(R.id.list_empty_view) {
            bindShow(viewModel.list.state.map { it == ListState.EMPTY || it == ListState.EMPTY_SEARCH || it == ListState.ERROR })
            observe(viewModel.list.state) {
                when (it) {
                    ListState.EMPTY -> view.icon(R.drawable.ic_assigned_empty)
                        .title(R.string.assigned_empty_title)
                        .message(R.string.assigned_empty_message)
                    // The retry action calls the same reset as pull-to-refresh.
                    ListState.ERROR -> view.icon(R.drawable.ic_assigned_error)
                        .title(R.string.assigned_error_title)
                        .message(R.string.assigned_error_message)
                        .action(R.string.assigned_error_retry) { viewModel.list.reset() }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Shows the actions available for [user].
     * @param context the [Context] used to show the actions.
     * @param user the user the actions apply to.
     */
    private fun showUserActions(context: Context, user: User) {
        // This call has four arguments plus a block, so it goes to the imported showUserActions
        // rather than back into this method. mainScope is passed along with the user.
        showUserActions(context, mainScope, user) {
            kick {
                // The plain User is wrapped as SelectableUser.ExistingUser, the type that unassign
                // takes.
                viewModel.unassign(SelectableUser.ExistingUser(user))
            }
        }
    }
}
