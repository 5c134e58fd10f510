/*
 * Shows a bottom sheet that lists statuses for a user and lets a status be set or cleared. The
 * view model comes from Koin with the user id. Its items flow fills the adapter and switches
 * between the list and the progress bar, and its events flow is routed to onAction. Clicks on a
 * status row or the action button call back into the view model.
 */
package app.statuses

import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.coroutines.collectIn
import app.deals.list.ActionButtonItem
import app.di.user.ProfileIds
import app.di.user.ProfileLayouts
import app.di.user.R
import app.ui.items.StatusItem
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import app.navigation.BaseBottomSheetScreen
import app.navigation.RequestResult
import app.ui.binding.visibleIf
import app.ui.ContextUtils
import app.ui3.CloseAction
import app.ui3.ToastMessage
import com.bluelinelabs.conductor.Controller
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import org.koin.core.parameter.parametersOf

/**
 * The user id is also stored in the arguments bundle, so the Bundle constructor can rebuild the
 * screen.
 */
class StatusesScreen(private val userId: Long) : BaseBottomSheetScreen(bundleOf(ARG_ID to userId)) {

    companion object {
        private const val ARG_ID = "ARG_ID"
    }

    private val viewModel by lazy {
        getKoin().get<StatusesViewModel> {
                parametersOf(userId)
            }.also { model ->
                // Lets the view model stop its work on the controller's lifecycle callback
                addLifecycleListener(object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        model.cancelAll()
                    }
                })
            }
    }

    private val itemAdapter = ItemAdapter<DecoratedItem<*>>()

    constructor(bundle: Bundle) : this(bundle.getLong(ARG_ID))

    override fun createBinder() = createLayoutBinder(ProfileLayouts.screen_statuses) {
        bindView<RecyclerView>(ProfileIds.statuses_list) {
            view.apply {
                val linearLayoutManager = LinearLayoutManager(context)
                itemAnimator = null
                layoutManager = linearLayoutManager
                addItemDecoration(ListItemDecoration(context, ContextUtils.getColor(R.color.divider, context)))
                adapter = FastAdapter<DecoratedItem<*>>().also {
                    it.addAdapter(0, itemAdapter)
                    // Clicking an action button row clears the status, and clicking a status row
                    // sets that status by its id.
                    it.addEventHook(ActionButtonItem.createClickHook {
                        viewModel.clearStatus()
                    })
                    it.addEventHook(StatusItem.createClickHandler {
                        viewModel.setStatus(it.id)
                    })
                }
            }
            // The list and the progress bar watch the same flow, so the spinner shows only while
            // items are empty. An empty result also leaves the spinner showing.
            visibleIf(viewModel.items) {
                it.isNotEmpty()
            }
        }
        bindView<ProgressBar>(ProfileIds.statuses_progress) {
            visibleIf(viewModel.items) {
                it.isEmpty()
            }
        }

        viewModel.items.collectIn(actionScope) {
            itemAdapter.set(it)
        }

        // Events emitted by the view model arrive in onAction.
        handleActions(viewModel.events)
    }

    override fun onAction(action: RequestResult) {
        // CloseAction pops this screen, a ToastMessage is shown on the current view, and any other
        // result is ignored.
        when (action) {
            is CloseAction -> router.popCurrentController()
            is ToastMessage -> action.show(view)
            else -> { /* no-op */
            }
        }
    }
}
