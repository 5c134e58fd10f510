/*
 * Hosts a two-tab pager for clients and organizations, with a toolbar search item, a floating
 * action button and a tab strip, all backed by a view model taken from a Koin scope. The floating
 * button acts on the current tab. On clients it offers a new client or an import from phone
 * contacts, and on organizations it navigates straight on. Importing runs as a chain: a Dexter
 * permission check, a system contact picker started with REQUEST_CONTACT, onActivityResult, then
 * createFromSystemContact, which fetches the client and either navigates or shows an error dialog.
 * Expanding search enters a selection mode that hides the bottom navigation, the button and the
 * other menu items, and collapsing search leaves it. The selected tab and the search query are
 * kept in the view model so they survive view recreation.
 */
package app.contacts

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.EntityKind
import app.analytics.ListType
import app.analytics.PageSelectedListener
import app.callrecord.ClientCallTarget
import app.clients.filter.ClientsScreen
import app.contactsmodule.R
import app.dialogs.ClientChoiceDialog
import app.dialogs.LoadingDialog
import app.main2.BaseMainFragment
import androidx.viewpager.widget.ViewPager
import app.navigation.BaseScreen
import app.navigation.ScreenPagerAdapter
import app.parcel.ContactMessage
import app.parcel.DirectedFlag
import app.ui3.ToolbarPageCallback
import app.ui3.bind
import app.ui4.addSearchMenuItem
import app.ui4.showDialogFromView
import co.quateto.core.ui.view.FabPageChangeListener
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.belbero.networking.LoadResult
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import organizations.OrganizationsScreen
import org.koin.core.qualifier.named

public class ContactsHostScreen : BaseScreen() {
    /**
     * These getters look the view up through rootView on every call, so they return null while no
     * view exists and every caller has to handle that.
     */
    private val toolbar get() = rootView?.findViewById<MaterialToolbar>(R.id.toolbar)
    private val contactsViewPager get() = rootView?.findViewById<ViewPager>(R.id.contactsViewPager)
    private val createContactButton get() = rootView?.findViewById<FloatingActionButton>(R.id.createContactButton)

    /**
     * The scope is resolved on first use, and both its id and its qualifier are the view model's
     * class name, so a screen created while that scope is still open gets the same scope and view
     * model.
     */
    private val viewModel: ContactsViewModel by lazy {
        val scopeId = ContactsViewModel::class.java.name
        val scopeName = named(ContactsViewModel::class.java.name)
        // Close the view model scope once this screen goes away
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, scopeName).get<ContactsViewModel>(ContactsViewModel::class, null, null)
    }

    /**
     * Turns a picked system contact URI into a client through the view model, with the fetch
     * wrapped in LoadingDialog.withLoading for the hosting activity.
     */
    private suspend fun createFromSystemContact(uri: Uri) {
        LoadingDialog.withLoading(requireActivity()) {
            when (val result = viewModel.fetchClient(uri)) {
                is LoadResult.Success -> {
                    // Analytics is sent only on success and records phone contacts as the origin.
                    AnalyticsTracker.track(
                        AnalyticsEvent.CLIENT_CREATED,
                        mapOf("from" to EntityKind.PHONE_CONTACTS)
                    )
                    navigateTo(ClientCallTarget(result.payload.id), router)
                }

                is LoadResult.Failure -> {
                    // Only the first error on client.phones or client.emails is shown; for
                    // example, errors on name, then client.emails, then client.phones produce the
                    // email dialog.
                    val fieldError = result.apiErrors.errors.firstOrNull { fe ->
                        fe.field == "client.phones" || fe.field == "client.emails"
                    }
                    if (fieldError != null) {
                        when (fieldError.field) {
                            "client.phones" -> showPhoneErrorDialog(fieldError.value.orEmpty())
                            "client.emails" -> showEmailErrorDialog(fieldError.value.orEmpty())
                        }
                    } else {
                        // Any other failure falls back to showDialogFromView on the current view,
                        // and nothing is shown when the view is null.
                        view?.showDialogFromView()
                    }
                }

                else -> Unit
            }
        }
    }

    /**
     * Only a granted READ_CONTACTS permission leads to the contact picker; a denial leads to the
     * settings dialog instead.
     */
    private fun requestContactsPermission(context: Context) {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                try {
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI
                    )
                    // The request code links the picker's result to onActivityResult; if starting
                    // the picker throws, the exception is caught and the permission dialog is
                    // shown instead.
                    startActivityForResult(intent, REQUEST_CONTACT)
                } catch (e: Exception) {
                    showPermissionDeniedDialog(context)
                }
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                showPermissionDeniedDialog(context)
            }

            override fun onPermissionRationaleShouldBeShown(
                request: PermissionRequest?,
                token: PermissionToken?
            ) {
                // Goes on to the system prompt without showing a rationale of its own; with a null
                // token the request is left unanswered.
                token?.continuePermissionRequest()
            }
        }

        Dexter.withContext(context)
            .withPermission(Manifest.permission.READ_CONTACTS)
            .withListener(permissionListener)
            .check()
    }

    /**
     * The rejected phone value is formatted into the message string.
     */
    private fun showPhoneErrorDialog(phone: String) {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.general_error)
            .setMessage(requireActivity().getString(R.string.client_editor_text_changed_notification_phone, phone))
            .setNegativeButton(R.string.close, ::dismissPhoneDialog)
            .show()
    }

    /**
     * The signature matches DialogInterface.OnClickListener so it can be passed as a function
     * reference; the button index is ignored.
     */
    private fun dismissPhoneDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Offers either closing the dialog or opening this app's system details page, where the
     * permission can be granted by hand.
     */
    private fun showPermissionDeniedDialog(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.general_error)
            .setMessage(R.string.error_read_contacts)
            .setNegativeButton(R.string.close, ::dismissPermissionDialog)
            .setPositiveButton(R.string.home_permission_settings_button) { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The package URI is built from the hosting activity's package name.
                intent.data = Uri.fromParts("package", activity?.packageName, null)
                startActivity(intent)
            }
            .show()
    }

    private fun dismissPermissionDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun showEmailErrorDialog(email: String) {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.general_error)
            .setMessage(requireActivity().getString(R.string.client_editor_text_changed_notification_email, email))
            .setNegativeButton(R.string.close, ::dismissEmailDialog)
            .show()
    }

    private fun dismissEmailDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * When enabled, this hides the bottom navigation, the button and every menu item except
     * search. When disabled, it shows the navigation and the button again and leaves restoring the
     * menu to the current page's onSelected callback.
     */
    private fun setSelectionMode(enable: Boolean) {
        (parentController as? BaseMainFragment)?.setNavigationVisible(!enable)
        if (enable) {
            createContactButton?.hide()
            // Without a toolbar, the method stops after hiding the navigation and the button.
            val menu = toolbar?.menu ?: return
            val size = menu.size()
            for (i in 0 until size) {
                val item = menu.getItem(i)
                if (item.itemId != R.id.menu_search) {
                    item.isVisible = false
                }
            }
        } else {
            createContactButton?.show()
            // These early returns cover a missing pager or an adapter that is not a
            // ScreenPagerAdapter.
            val pager = contactsViewPager ?: return
            val adapter = pager.adapter as? ScreenPagerAdapter ?: return
            val currentScreen = adapter.getPageController(
                pager.currentItem
            )
            // Pages that do not implement ToolbarPageCallback get no toolbar restore.
            if (currentScreen is ToolbarPageCallback) {
                currentScreen.onSelected(toolbar ?: return)
            }
        }
    }

    /**
     * Back first collapses an expanded search, which also leaves selection mode through
     * onCollapse, and only a later back reaches the default handling.
     */
    override fun handleBack(): Boolean {
        val searchItem = toolbar?.menu?.findItem(R.id.menu_search)
        if (searchItem != null && searchItem.isActionViewExpanded) {
            searchItem.collapseActionView()
            return true
        }
        return super.handleBack()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The work is launched on mainScope because createFromSystemContact suspends; a cancelled
        // pick or a result with no data URI does nothing.
        mainScope.launch {
            if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
                data?.data?.let { contactUri -> createFromSystemContact(contactUri) }
            }
        }
    }

    override fun createBinder(): ScreenBinder {
        return bindLayout(R.layout.host_layout) { view ->
            val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
            val contactsViewPager = view.findViewById<ViewPager>(R.id.contactsViewPager)
            val createContactButton = view.findViewById<FloatingActionButton>(R.id.createContactButton)
            val tab_layout = view.findViewById<TabLayout>(R.id.tab_layout)
            // Toolbar
            toolbar.setNavigationOnClickListener { router.popCurrentController() }
            // With only this screen on the back stack there is nothing to pop, so the navigation
            // icon is removed.
            if (router.backstackSize == 1) {
                toolbar.setNavigationIcon(null)
            }
            // The search callbacks switch selection mode, and the initial text restores the query
            // held in the view model.
            toolbar
                .menu
                .addSearchMenuItem(
                    context = toolbar.context,
                    onNewQuery = viewModel::updateSearchQuery,
                    text = viewModel.searchQuery,
                    onExpand = { setSelectionMode(true) },
                    onCollapse = { setSelectionMode(false) }
                )
            // ViewPager
            contactsViewPager.adapter = ScreenPagerAdapter(this@ContactsHostScreen, context) {
                // The page order has to match TAB_CLIENTS = 0 and TAB_ORGANIZATIONS = 1, which the
                // button handler and the analytics listener rely on.
                addPage(R.string.pager_title_clients) { ClientsScreen() }
                addPage(R.string.pager_title_organizations) { OrganizationsScreen() }
            }
            contactsViewPager.addOnPageChangeListener(FabPageChangeListener(contactsViewPager, createContactButton) {
                // This lambda returns false while any toolbar action view, such as the expanded
                // search, is open.
                !toolbar.hasExpandedActionView()
            })
            tab_layout.setupWithViewPager(contactsViewPager)
            // Toolbar
            toolbar.bind(contactsViewPager, viewModel.filterIndex)
            // Restore toolbar state after the layout is fully set up
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // The listener removes itself so it runs once, after the first layout. A saved
                    // non-blank query such as "ann" re-enters selection mode, while a null or
                    // blank one leaves it.
                    view.removeOnLayoutChangeListener(this)
                    setSelectionMode(!viewModel.searchQuery.isNullOrBlank())
                }
            })
            // FAB
            createContactButton.setOnClickListener {
                // Indexes other than the two tab constants do nothing.
                when (contactsViewPager.currentItem) {
                    TAB_CLIENTS -> {
                        ClientChoiceDialog.show(context,
                            newClient = {
                                navigateTo(ContactMessage(EntityKind.CLIENTS), router)
                            },
                            importClient = {
                                // Import from contacts
                                requestContactsPermission(context)
                            }
                        )
                    }
                    TAB_ORGANIZATIONS -> {
                        navigateTo(DirectedFlag(ListType.ORGANIZATIONS), router)
                    }
                }
            }
            // Analytics on page change
            contactsViewPager.addOnPageChangeListener(
                PageSelectedListener(viewModel.filterIndex) { index ->
                    when (index) {
                        TAB_CLIENTS -> AnalyticsTracker.track(AnalyticsEvent.CLIENTS_OPENED)
                        TAB_ORGANIZATIONS -> AnalyticsTracker.track(AnalyticsEvent.ORGANIZATIONS_OPENED)
                    }
                }
            )
        }
    }

    override fun onDestroyView(view: View) {
        val contactsViewPager = view.findViewById<ViewPager>(R.id.contactsViewPager)
        // The current tab is saved before the view is gone, so the next binding can restore it
        // through filterIndex.
        viewModel.filterIndex = contactsViewPager.currentItem
        // Clearing the adapter detaches the pager from its page screens together with this view.
        contactsViewPager.adapter = null
        super.onDestroyView(view)
    }

    public companion object {
        /**
         * onActivityResult compares against this code to recognise the contact picker's result.
         */
        private const val REQUEST_CONTACT: Int = 1000
        /**
         * These indexes follow the addPage order in createBinder.
         */
        private const val TAB_CLIENTS: Int = 0
        private const val TAB_ORGANIZATIONS: Int = 1
    }
}
