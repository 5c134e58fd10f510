/*
 * Shows one funnel as a list of field items, with a toolbar and a progress bar that swaps places
 * with the list while loading. The funnel id goes into the arguments bundle so the bundle
 * constructor can rebuild the screen from it. All data comes from a lazily created view model: its
 * flows drive the list, the toolbar title, the delete item and the loading views. Its results, and
 * the result of deleting, go through onAction, which shows a toast, follows a deeplink or closes
 * the screen.
 */
package funnel.screen

import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui3.CloseAction
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import assigned.AssignedDeeplink
import assigned.AssignedType
import app.ui.binding.bindVisible
import app.parcel.LongParcel as DortaNexDeeplink
import app.coroutines.collectIn
import app.attachment.field.AssignedUsersItem
import app.attachment.field.ChipsFieldItem
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.navigation.push
import app.ui4.addMenuItem
import app.ui.extensions.bindTitle
import app.ui.extensions.onNavigationClick
import co.quateto.core.misc.ScreenComponent
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.belbero.model.properties.PropertyType
import funnel.R
import app.funnel.fields.FunnelFieldsScreen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import co.quateto.gap.R as UiR

class FunnelScreen(private val funnelId: Long) : NavScreen(bundleOf(ARG_ID to funnelId)), ScreenComponent {

    /**
     * Reads the id stored by the primary constructor under ARG_ID; if the key is absent, getLong
     * yields 0.
     */
    constructor(bundle: Bundle) : this(
        funnelId = bundle.getLong(ARG_ID)
    )

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.screen_funnel) {
        bind<Toolbar>(R.id.toolbar) {
            // Pops only this controller from its router.
            onNavigationClick { router.popController(this@FunnelScreen) }
            bindTitle(viewModel.errorMessage)
            val menu = view.menu
            // The delete item is added hidden and only appears once canDelete emits true.
            menu.addMenuItem(
                R.id.delete,
                R.string.action_delete,
                R.drawable.ic_delete,
                iconTint = ContextCompat.getColorStateList(this@bindLayout.context, R.color.icon_tint),
                showAs = 2,
                visible = false
            ) {
                this@FunnelScreen.deleteStage(view.context)
            }
            // Looks the item up by id on every emission, so each new value sets its visibility
            // again.
            collectFlow(viewModel.canDelete) { show ->
                view.menu.findItem(R.id.delete).isVisible = show
            }
        }
        bind<RecyclerView>(R.id.recycler) {
            val itemAdapter = ItemAdapter<DecoratedItem<*>>()
            // Every emission replaces the adapter's whole content with the new list.
            viewModel.items.collectIn(binderScope) { items ->
                itemAdapter.set(items)
            }
            view.apply {
                // With no animator, replacing the list redraws the items without change
                // animations.
                itemAnimator = null
                layoutManager = LinearLayoutManager(context)
                addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(ContextCompat.getColor(context, UiR.color.divider))
                adapter = FastAdapter<DecoratedItem<*>>().apply {
                    addAdapter(0, itemAdapter)
                    // Only the STAGE and ADDITIONAL fields react to chip selection; taps on other
                    // fields do nothing.
                    addEventHook(ChipsFieldItem.createSelection { item ->
                        when (item.property.field) {
                            // Opens the DortaNexDeeplink built from this funnel's id.
                            PropertyType.STAGE -> navigateTo(DortaNexDeeplink(funnelId))
                            // The fields screen is pushed on the root router rather than this
                            // screen's own router.
                            PropertyType.ADDITIONAL -> rootRouter.push(FunnelFieldsScreen(funnelId))
                            else -> {}
                        }
                    })
                    // Opens the assigned users for this funnel, typed as FUNNEL, through the root
                    // router.
                    addEventHook(AssignedUsersItem.openAssignedHook {
                        this@FunnelScreen.navigateTo(
                            AssignedDeeplink(funnelId, type = AssignedType.FUNNEL),
                            this@FunnelScreen.rootRouter
                        )
                    })
                }
            }
            // The list shows only while loadingState is false, the opposite of the progress bar
            // below.
            bindVisible(viewModel.loadingState.map { !it })
        }
        bind<ProgressBar>(R.id.progress) {
            bindVisible(viewModel.loadingState)
        }
    }

    /**
     * RequestResult types other than these three are ignored.
     */
    override fun onAction(action: RequestResult) {
        when (action) {
            is ToastMessage -> action.show(view)
            is DeeplinkAction -> navigateTo(action.deeplink)
            is CloseAction -> router.popController(this@FunnelScreen)
        }
    }

    // Resolved from Koin on first use and released again through the screen's lifecycle listener.
    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    private val viewModel: FunnelViewModel by lazy {
        // Scope is null, so the elvis below always falls through to the root scope.
        val scope: Scope? = null
        val qualifier: Qualifier? = null
        // The funnel id is the only parameter given to the view model's definition.
        val parameters: ParametersDefinition = { parametersOf(funnelId) }
        val model = scope?.get<FunnelViewModel>(FunnelViewModel::class, qualifier, parameters)
            ?: getKoin().scopeRegistry.rootScope.get<FunnelViewModel>(FunnelViewModel::class, qualifier, parameters)
        // Registered once, on the first access to viewModel, so cancelAll runs after this
        // controller is destroyed.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.cancelAll()
            }
        })
        model
    }

    // Waits for confirmation; declining or cancelling the dialog aborts the coroutine.
    private fun deleteStage(context: Context): Job = mainScope.launch {
        // The Boolean is not used; reaching let means the user confirmed.
        suspendCancellableCoroutine<Boolean> { continuation ->
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_stage)
                .setMessage(R.string.delete_stage_message)
                .setPositiveButton(R.string.delete) { _, _ -> continuation.resume(true) }
                .setNegativeButton(R.string.cancel) { _, _ -> continuation.resumeWithException(CancellationException()) }
                .setOnCancelListener { continuation.resumeWithException(CancellationException()) }
                .show()
        }.let {
            // The view model's delete result is handled like any other action; for example, a
            // CloseAction pops this screen.
            onAction(viewModel.deleteFunnel())
        }
    }

    companion object {
        /**
         * The same key is used to write the id in the primary constructor and to read it in the
         * bundle constructor.
         */
        private const val ARG_ID = "ARG_ID"
    }

}
