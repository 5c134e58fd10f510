/*
 * Hosts an organization's detail pages in a tabbed pager, with a toolbar delete action and a
 * floating button whose action depends on the current page. The view model is fetched lazily from
 * a Koin scope keyed by screenKey, and the same key is given to the info and contacts pages so
 * they can reach that scope while the screen lives. The visibility of the pager, tabs, progress
 * and access-denied views follows viewModel.organizationState. Each page change goes through
 * onTabSelected, which writes selectedTab and rebinds the button's click listener. selectedTab and
 * the edit flag together choose the button icon.
 */
package app.organization.screen

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.EntityKind
import entity.details.SoldaVexFragment
import app.forms.ContactFormScreen
import app.forms.DealFormScreen
import app.navigation.BaseScreen
import app.navigation.ScreenPagerAdapter
import app.navigation.push
import app.organization.R
import select.clients.SelectClientsFragment
import app.ui.binding.bindFabOnPageChange
import app.ui.binding.bindImageResource
import app.ui.binding.bindVisible
import app.ui.binding.bindVisibleWhen
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui.drawable.tintedDrawable
import app.ui.extensions.addItem
import app.ui.extensions.bindTitle
import app.ui.extensions.onNavigationClick
import app.ui.extensions.showErrorToast
import co.quateto.core.ui.view.DefocusingFrameLayout
import com.bluelinelabs.conductor.Controller
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.belbero.model.properties.EntityType
import com.belbero.networking.LoadResult
import dialog.ActionSheetDialog
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import io.ktor.http.HttpStatusCode
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import retrofit2.HttpException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class OrganizationHostScreen(private val organizationId: Long) :
    BaseScreen(
        bundleOf(
            "KEY_ID" to organizationId
        )
    ) {

    /**
     * Restores the screen from its saved arguments. The key must match the one the primary
     * constructor writes, otherwise getLong returns 0 as the id.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("KEY_ID"))

    /**
     * Shared by the view model lookup, the cleanup listener and the info and contacts pages.
     */
    private val screenKey: String = describeArgument(organizationId)

    /**
     * Mirrors the three pager pages. Only INFO switches the button icon between edit and done.
     */
    enum class Tab {
        INFO,
        CONTACTS,
        DEALS,
    }

    /**
     * Passed to the action sheet as its show-change callback. It ignores the expanded flag.
     */
    private object ExpandListener : (Boolean) -> Unit {

        override fun invoke(expanded: Boolean) { }
    }

    // Resolved from a Koin scope keyed by screenKey; the scope is closed by ControllerCleanup.
    private val viewModel: OrganizationViewModel by lazy {
        val scopeQualifier = named(OrganizationViewModel::class.java.name)
        // Cleanup is registered only when the scope does not exist yet, so the screen that creates
        // the scope is the one that closes it on destroy.
        if (getKoin().getScopeOrNull(screenKey) == null) {
            addLifecycleListener(ControllerCleanup(this, screenKey))
        }

        getKoin().getOrCreateScope(screenKey, scopeQualifier)
            .get<OrganizationViewModel>(OrganizationViewModel::class, null) {
                // The organization id is handed to the view model's definition as its parameter.
                parametersOf(organizationId)
            }
    }

    /**
     * Starts on INFO to match the pager's first page. onTabSelected is the only writer.
     */
    private val selectedTab = MutableStateFlow(Tab.INFO)

    override fun handleBack(): Boolean {
        // A back press that only dismisses the keyboard is consumed and does not leave the screen.
        if ((view as? DefocusingFrameLayout)?.hideKeyboard() == true) {
            return true
        }

        return super.handleBack()
    }

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.screen_organization_host) { rootView ->
        bind<Toolbar>(R.id.toolbar) {
            onNavigationClick {
                router.popController(this@OrganizationHostScreen)
            }
            // The observer below keeps this item visible only while the state is a success, so a
            // screen that failed or is still loading offers no delete.
            view.menu.addItem(
                R.id.action_delete,
                R.string.delete,
                icon = tintedDrawable(R.drawable.ic_delete, view.context, R.color.icon_tint),
                showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS,
                checkable = false,
            ) {
                delete(view.context)
            }
            bindTitle(viewModel.title)
            observe(viewModel.organizationState) { result ->
                view.menu.findItem(R.id.action_delete)?.isVisible = result is LoadResult.Success
            }
        }

        val fabBinder = bind<FloatingActionButton>(R.id.fab) {
            view.setOnClickListener {
                viewModel.edit.value = !viewModel.edit.value
            }
            bindVisible(viewModel.fabVisible)
            // Example: on INFO with edit true the icon is ic_done, and with edit false it is
            // ic_edit. CONTACTS and DEALS always show ic_add whatever the edit flag is.
            bindImageResource(
                combine(selectedTab, viewModel.edit) { tab, edit ->
                    when {
                        tab == Tab.INFO && edit -> R.drawable.ic_done
                        tab == Tab.INFO && !edit -> R.drawable.ic_edit
                        else -> R.drawable.ic_add
                    }
                }
            )
        }

        bind<ViewPager>(R.id.pager) {
            val tabs = rootView.findViewById<TabLayout>(R.id.tabs)
            // Page order sets the titleResAt positions: 0 info, 1 contacts, 2 deals. onTabSelected
            // matches on these same title resources, so a changed title must be changed in both
            // places.
            val adapter = ScreenPagerAdapter(this@OrganizationHostScreen, view.context) {
                addPage(R.string.tab_info) { EntityInfoFormScreen(screenKey) }
                addPage(R.string.tab_contacts) { EntityContactsScreen(screenKey) }
                addPage(R.string.tab_deals) { SoldaVexFragment(organizationId, EntityType.ORGANIZATION) }
            }
            view.adapter = adapter
            tabs.setupWithViewPager(view)
            bindFabOnPageChange(fabBinder.view) { position ->
                onTabSelected(adapter.titleResAt(position), fabBinder.view)
            }
            // Sets up page 0 directly, so selectedTab and the button listener hold values before
            // any page change happens.
            onTabSelected(adapter.titleResAt(0), fabBinder.view)
            // The pager and tabs are hidden while loading or after a failure and are shown only on
            // success.
            observe(viewModel.organizationState) { result ->
                val loaded = result is LoadResult.Success
                view.visibility = if (loaded) View.VISIBLE else View.GONE
                tabs.visibility = if (!loaded) View.GONE else View.VISIBLE
            }
        }

        bind<View>(R.id.progress) {
            bindVisibleWhen(viewModel.organizationState) { it is LoadResult.Loading }
        }

        bind<View>(R.id.access_denied) {
            scope.launch {
                // Suspends until the first failure arrives. Later states are not observed, so the
                // view keeps whatever that first failure decided.
                val result = viewModel.organizationState.first { it is LoadResult.Failure }
                // A 403 from either the Retrofit or the Ktor client counts as access denied. Any
                // other failure hides the view.
                val denied = result is LoadResult.Failure && result.error.let { error ->
                    error is HttpException && result.code == 403 ||
                        error is ResponseException && error.response.status == HttpStatusCode.Forbidden
                }
                view.visibility = if (denied) View.VISIBLE else View.GONE
            }
        }

        // Tracked each time the view is bound, not once per screen instance.
        AnalyticsTracker.track(AnalyticsEvent.ORGANIZATION_OPENED)
    }

    /**
     * Asks for confirmation, then deletes through the view model. Success pops this screen, a
     * failure shows an error toast, and any other result does nothing.
     */
    private fun delete(context: Context): Job = mainScope.launch {
        // The dialog callbacks resume the coroutine with an answer. The positive button gives
        // true, while the negative button or a cancel, such as a back press or an outside tap,
        // gives false.
        val accepted = suspendCoroutine<Boolean> { cont ->
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_message)
                .setPositiveButton(R.string.delete) { d, _ ->
                    cont.resume(true)
                    d.dismiss()
                }
                .setNegativeButton(R.string.cancel) { d, _ ->
                    cont.resume(false)
                    d.dismiss()
                }
                .setOnCancelListener {
                    cont.resume(false)
                }
                .show()
        }

        if (!accepted) {
            return@launch
        }

        val result = viewModel.deleteOrganization()
        if (result is LoadResult.Success) {
            router.popCurrentController()
        } else if (result is LoadResult.Failure) {
            context.showErrorToast()
        }
    }

    /**
     * Offered from the contacts page. The user can create a new contact locked to this
     * organization or pick existing clients that have no organization. Both paths call
     * viewModel.attachClient before navigating.
     */
    private fun showActionDialog(context: Context) {
        fun onNewContactClick(dialog: DialogInterface) {
            viewModel.attachClient()
            openScreen(
                ContactFormScreen(
                    EntityKind.ORGANIZATION,
                    organizationId = organizationId,
                    lockOrganization = true,
                )
            )
        }
        fun onClientsClick(dialog: DialogInterface) {
            viewModel.attachClient()
            // Pushed on the root router rather than on this screen's router.
            rootRouter.push(
                SelectClientsFragment(
                    withoutOrganization = true,
                    initialIds = emptyList(),
                )
            )
        }

        ActionSheetDialog(
            context = context,
            dismissOnClick = true,
            onShowChanged = ExpandListener
        ).apply {
            setTitleText(R.string.contact_actions_title)

            addActionRes(
                titleRes = R.string.contact_action_create,
                icon = R.drawable.ic_contact_create,
                onClick = ::onNewContactClick,
            )

            addActionRes(
                titleRes = R.string.contact_action_add_existing,
                icon = R.drawable.ic_contact_add_existing,
                onClick = ::onClientsClick,
            )

            // The sheet is shown only if at least one action was added.
            if (hasActions()) {
                show()
            }
        }
    }

    // Points the floating button at the action of the selected tab; false for an unknown tab.
    private fun onTabSelected(titleRes: Int, button: FloatingActionButton): Boolean =
        when (titleRes) {
            R.string.tab_info -> {
                selectedTab.value = Tab.INFO
                button.setOnClickListener {
                    viewModel.edit.value = !viewModel.edit.value
                }
                true
            }

            R.string.tab_contacts -> {
                selectedTab.value = Tab.CONTACTS
                button.setOnClickListener {
                    showActionDialog(button.context)
                }
                true
            }

            R.string.tab_deals -> {
                selectedTab.value = Tab.DEALS
                button.setOnClickListener {
                    openScreen(DealFormScreen(organizationId = organizationId))
                }
                true
            }

            else -> {
                // An unknown title clears the listener, so tapping the button does nothing.
                button.setOnClickListener(null)
                false
            }
        }

    // Closes the view model scope registered by the screen.
    private class ControllerCleanup(
        private val screen: BaseScreen,
        private val key: String,
    ) : Controller.LifecycleListener() {

        /**
         * Runs after the controller is destroyed. A scope that is already closed or was never
         * created is skipped by the null check.
         */
        override fun postDestroy(controller: Controller) {
            screen.getKoin().getScopeOrNull(key)?.close()
        }
    }

    companion object
}
