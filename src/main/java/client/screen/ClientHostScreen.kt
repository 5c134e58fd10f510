/*
 * Hosts one client's pages in a tabbed ViewPager, with a toolbar, a floating action button and
 * loading and error views, all driven by a ClientViewModel taken from a Koin scope keyed on the
 * client id. createBinder builds the page adapter, then binds every view to the view model's
 * flows. Page changes go through configureFab, which sets the selected tab, the button's click
 * action and icon, and returns whether the button shows. Archive and delete wait on a suspended
 * confirmation dialog, call the view model, then pop this screen and a ClientActivityScreen
 * directly beneath it.
 */
package client.screen

import app.client.activity.ClientActivityScreen
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import android.content.Context
import android.database.DataSetObserver
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import app.ui.binding.ViewBinder
import app.ui.binding.enabled as bindEnabled
import app.ui.binding.visibility as bindVisibility
import app.di6.ContactRequest as ClientParameters
import client.R
import co.quateto.core.ui.view.DefocusingFrameLayout
import co.quateto.core.ui.view.FabPageChangeListener
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.belbero.model.properties.EntityType
import com.belbero.networking.LoadResult
import com.belbero.ui.views.EmptyView
import app.config.AppFeatures
import entity.details.SoldaVexFragment
import dialog.ActionSheetDialog
import cursor.CreateDealScreen as DealEditScreen
import cursor.CursorBounds
import app.task2.TaskCreateScreen as TaskEditScreen
import app.task2.TaskCreateArgs
import app.ui4.addIconMenuItem
import app.ui4.awaitSuccess
import app.ui4.bindTitle
import app.ui4.showSnackbar
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import navigation.BaseScreen
import app.navigation.ScreenPagerAdapter
import app.navigation.navigate
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import retrofit2.HttpException
import app.client.viewmodel.ClientViewModel
import kotlin.coroutines.resume

/**
 * Host container screen for single client
 */
class ClientHostScreen(parameters: ClientParameters) :
    BaseScreen(bundleOf("ARG_PARAMETERS" to parameters)) {

    companion object

    /**
     * Kept as a property because the lazy view model factory and the page builders in createBinder
     * read the parameters long after construction.
     */
    val screenParameters: ClientParameters = parameters

    /**
     * The same scope id is passed to ClientScreen in createBinder, so that page resolves its
     * objects from this screen's scope.
     */
    private val scopeId: String = createScopeId(parameters.id)

    // FAB icon from the layout, shown again on the info page
    private var infoFabIcon: Drawable? = null

    // Resolved from a Koin scope that belongs to this screen
    private val viewModel: ClientViewModel by lazy {
        // The close listener is added only when no scope exists at first access, so an instance
        // that finds the scope already open never closes it.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    // Runs after destruction; the null-safe lookup skips scopes that are already
                    // closed.
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }

        // The scope is qualified by the view model's class name, and parametersOf hands
        // screenParameters to the view model's factory.
        getKoin().getOrCreateScope(scopeId, named(ClientViewModel::class.java.name))
            .get<ClientViewModel>(ClientViewModel::class, null) { parametersOf(screenParameters) }
    }

    /**
     * Conductor restores controllers through a Bundle constructor; a missing parcelable falls back
     * to default ClientParameters.
     */
    constructor(bundle: Bundle) : this(
        bundle.getParcelable<ClientParameters>("ARG_PARAMETERS") ?: ClientParameters()
    )

    /**
     * The first back press only hides the keyboard when hideKeyboard reports it did something;
     * normal back navigation runs on a later press.
     */
    override fun handleBack(): Boolean {
        (view as? DefocusingFrameLayout)?.let {
            if (it.hideKeyboard())
                return true
        }

        return super.handleBack()
    }

    /**
     * The dialog turns into a suspended Boolean: the positive button gives true, and the negative
     * button or a cancel gives false.
     */
    private fun archiveClient(context: Context): Job = mainScope.launch {
        val confirmed = suspendCancellableCoroutine<Boolean> { continuation ->
            val alertDialog = MaterialAlertDialogBuilder(context)
                .setTitle(R.string.archive_client_title)
                .setMessage(R.string.archive_client_message)
                .setPositiveButton(R.string.archive) { dialog, _ ->
                    continuation.resume(true)
                    // Resume comes before dismiss, and dismiss does not fire the cancel listener,
                    // so the continuation is resumed only once.
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    continuation.resume(false)
                    dialog.dismiss()
                }
                .setOnCancelListener { continuation.resume(false) }
                .show()

            // If the coroutine is cancelled while the dialog is open, the dialog is closed too, so
            // it does not outlive the screen.
            continuation.invokeOnCancellation { alertDialog.cancel() }
        }

        if (!confirmed)
            return@launch

        when (val result = viewModel.archiveClient()) {
            is LoadResult.Success -> {
                // This screen is popped first, so lastOrNull then sees the screen beneath it. With
                // a stack of [ClientActivityScreen, ClientHostScreen], both are removed.
                rootRouter.popCurrentController()

                // Also leave the client's activity screen when it is right below
                val activityScreen = rootRouter.backstack.lastOrNull()?.controller as? ClientActivityScreen
                    ?: return@launch

                rootRouter.popController(activityScreen)
            }
            is LoadResult.Failure -> view?.let {
                val error = result.apiErrors.firstOrNull()

                // Prefers the first API error's message, then the result's own message, then an
                // empty string.
                it.showSnackbar(error?.message ?: result.message ?: "", -1)
            }
            else -> {}
        }
    }

    /**
     * Same flow as archiveClient, but with the delete texts and viewModel.deleteClient.
     */
    private fun deleteClient(context: Context): Job = mainScope.launch {
        val confirmed = suspendCancellableCoroutine<Boolean> { continuation ->
            val alertDialog = MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_client_title)
                .setMessage(R.string.delete_client_message)
                .setPositiveButton(R.string.delete) { dialog, _ ->
                    continuation.resume(true)
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    continuation.resume(false)
                    dialog.dismiss()
                }
                .setOnCancelListener { continuation.resume(false) }
                .show()

            continuation.invokeOnCancellation { alertDialog.cancel() }
        }

        if (!confirmed)
            return@launch

        when (val result = viewModel.deleteClient()) {
            is LoadResult.Success -> {
                rootRouter.popCurrentController()

                // Also leave the client's activity screen when it is right below
                val activityScreen = rootRouter.backstack.lastOrNull()?.controller as? ClientActivityScreen
                    ?: return@launch

                rootRouter.popController(activityScreen)
            }
            is LoadResult.Failure -> view?.let {
                val error = result.apiErrors.firstOrNull()

                it.showSnackbar(error?.message ?: result.message ?: "", -1)
            }
            else -> {}
        }
    }

    private fun showClientActionsDialog(context: Context): Job = actionScope.launch {
        // Waits for the first client emission, whatever its state.
        val client = viewModel.clientFlow.first().data

        // With no loaded client or no permissions, the coroutine ends quietly through cancellation
        // rather than throwing to the scope.
        val permissions = client?.permissions ?: throw CancellationException()

        val actionsDialog = ActionSheetDialog(context, true) { }

        actionsDialog.setTitleText(R.string.client_actions)

        if (permissions.archive)
            actionsDialog.addActionRes(R.drawable.ic_more, R.string.archive_client, onClick = {
                archiveClient(context)
            })

        if (permissions.delete)
            actionsDialog.addActionRes(R.drawable.ic_delete, R.string.delete, onClick = {
                deleteClient(context)
            })

        // A client with neither archive nor delete permission gets no dialog at all.
        if (actionsDialog.hasActions())
            actionsDialog.show()
    }

    /**
     * The result is the onExpanded answer for FabPageChangeListener. Archived clients always get
     * false and keep their current listener. Info toggles read-only and restores the layout's
     * icon. Deals and tasks open creation screens. Unknown pages clear the listener and return
     * false.
     */
    private fun configureFab(binder: ViewBinder<FloatingActionButton>, titleRes: Int): Boolean {
        if (!viewModel.isArchived()) {
            when (titleRes) {
                R.string.client_info -> {
                    viewModel.selectedTab.value = ClientViewModel.Tab.INFO

                    binder.view.setOnClickListener {
                        viewModel.isReadOnly.value = !viewModel.isReadOnly.value
                    }

                    binder.view.setImageDrawable(infoFabIcon)

                    // On the info page the button depends on isActive, while the deals and tasks
                    // pages always return true.
                    return viewModel.isActive.value
                }
                R.string.client_deals -> {
                    viewModel.selectedTab.value = ClientViewModel.Tab.DEALS

                    binder.view.setOnClickListener {
                        launchScreen(DealEditScreen(CursorBounds(start = screenParameters.id)))
                    }

                    binder.view.setImageResource(R.drawable.ic_add)

                    return true
                }
                R.string.client_tasks -> {
                    viewModel.selectedTab.value = ClientViewModel.Tab.TASKS

                    binder.view.setOnClickListener {
                        launchScreen(TaskEditScreen(TaskCreateArgs(clientId = screenParameters.id)))
                    }

                    binder.view.setImageResource(R.drawable.ic_add)

                    return true
                }
            }

            binder.view.setOnClickListener(null)
        }

        return false
    }

    private fun bindPageChangeListener(
        binder: ViewBinder<ViewPager>,
        fab: FloatingActionButton,
        onExpanded: (Int) -> Boolean
    ) =
        binder.view.addOnPageChangeListener(FabPageChangeListener(binder.view, fab, onExpanded))

    override fun createBinder() =
        bindLayout(R.layout.screen_client_host) {

            // Page order matters: index 0 must be the info page, because the initial configureFab
            // call below reads it.
            val pageAdapter = ScreenPagerAdapter(this@ClientHostScreen, context) {
                addPage(R.string.client_info) { ClientScreen(screenParameters, scopeId) }
                addPage(R.string.client_tasks) { ClientTasksScreen(screenParameters.id) }

                // The deals page exists only with the CRM feature, so there are two or three
                // pages.
                if (AppFeatures.hasCrm())
                    addPage(R.string.client_deals) { SoldaVexFragment(screenParameters.id, EntityType.CLIENT) }
            }

            bind<Toolbar>(R.id.toolbar) {
                view.setNavigationOnClickListener { router.popCurrentController() }

                view.menu.addIconMenuItem(
                    this@bindLayout.context,
                    R.id.menu_inbox,
                    R.drawable.ic_inbox,
                    false
                ) {
                    // A tap before the client loads waits for the first success, then opens the
                    // activity screen for that client's inboxId.
                    mainScope.launch {
                        val client = viewModel.clientFlow.awaitSuccess()

                        rootRouter.navigate(ClientActivityScreen(client.inboxId))
                    }
                }

                view.menu.addIconMenuItem(
                    this@bindLayout.context,
                    R.id.menu_actions,
                    R.drawable.ic_more,
                    false
                ) {
                    showClientActionsDialog(this@bindLayout.context)
                }

                bindTitle(viewModel.title)

                // The actions item follows permissionFlow.
                collectFlow(viewModel.permissionFlow) { visible ->
                    view.menu.findItem(R.id.menu_actions)?.isVisible = visible
                }

                // After the first successful load, the inbox item shows only when no
                // ClientActivityScreen is already in this router's back stack.
                binderScope.launch {
                    viewModel.clientFlow.awaitSuccess()

                    // Hidden when the client's activity screen is already in the back stack
                    view.menu.findItem(R.id.menu_inbox)?.isVisible =
                        router.backstack.none { it.controller is ClientActivityScreen }
                }
            }

            val pager = bind<ViewPager>(R.id.pager) {
                view.adapter = pageAdapter

                // The pager, like the tabs below, shows only once the client loaded successfully.
                bindVisibility(viewModel.clientFlow.map { it is LoadResult.Success })
            }

            bind<FloatingActionButton>(R.id.fab) {
                // Visibility follows isActive and the enabled state follows isReadOnly, while
                // configureFab changes the click action and icon per page.
                bindVisibility(viewModel.isActive)

                bindEnabled(viewModel.isReadOnly)

                view.setOnClickListener {
                    viewModel.isReadOnly.value = !viewModel.isReadOnly.value
                }

                // The layout's icon is saved before configureFab swaps in ic_add for other pages,
                // so the info page can restore it later.
                infoFabIcon = view.drawable

                bindPageChangeListener(pager, view) {
                    configureFab(this, pageAdapter.getPageTitleRes(it))
                }

                // The page change listener does not fire for the page shown at start, so page 0 is
                // set up by hand.
                configureFab(this, pageAdapter.getPageTitleRes(0))
            }

            bind<TabLayout>(R.id.tabs) {
                view.setupWithViewPager(pager.view)

                pageAdapter.registerDataSetObserver(object : DataSetObserver() {
                    override fun onChanged() {
                        // With three pages, as when the CRM feature is on, tabs use fixed mode;
                        // four or more switch to auto mode.
                        view.tabMode = if (pageAdapter.count < 4)
                            TabLayout.MODE_FIXED
                        else
                            TabLayout.MODE_AUTO
                    }
                })

                bindVisibility(viewModel.clientFlow.map { it is LoadResult.Success })
            }

            bind<ProgressBar>(R.id.progress) {
                bindVisibility(viewModel.clientFlow.map { it is LoadResult.Loading })
            }

            bind<EmptyView>(R.id.empty) {
                binderScope.launch {
                    // Waits for the first failure; the repeated type check is there for the smart
                    // cast to Failure.
                    val result = viewModel.clientFlow.first { it is LoadResult.Failure }

                    if (result is LoadResult.Failure) {
                        val error = result.error

                        // Shown only when access to the client is forbidden
                        if ((error is HttpException && result.code == 403) ||
                            (error is ResponseException && error.response.status == HttpStatusCode.Forbidden)
                        ) {
                            view.visibility = View.VISIBLE
                        }
                    }
                }
            }

            // Recorded every time createBinder builds the layout, not only once per screen
            // instance.
            AnalyticsTracker.track(AnalyticsEvent.CLIENT_OPENED)
        }
}
