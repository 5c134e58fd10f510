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
import androidx.lifecycle.lifecycleScope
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
import app.navigation.BaseScreen
import app.navigation.ScreenPagerAdapter
import app.parcel.ContactMessage
import app.parcel.DirectedFlag
import app.selection.UserSelectionRequest
import app.selectionflow.loadClients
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
import kotlinx.android.synthetic.main.host_layout.*
import kotlinx.coroutines.launch
import organizations.OrganizationsScreen
import qe.b_2

public class ContactsHostScreen : BaseScreen() {
    private val viewModel: ContactsViewModel by lazy {
        // The scope id is the view model class name, so every instance of this screen looks up the
        // same scope.
        val scopeId = ContactsViewModel::class.java.name
        val scopeName = fr.b_2.b(ContactsViewModel::class.java.name)
        // Close the view model scope once this screen goes away
        if (c0().h(scopeId) == null) {
            // The close listener is added only when no scope with this id exists yet, so each new
            // scope gets exactly one.
            l(object : v9.d_2.e_2() {
                override fun k(controller: v9.d_2) {
                    c0().h(scopeId)?.e()
                }
            })
        }
        c0().f(scopeId, scopeName).g<ContactsViewModel>(ContactsViewModel::class, null, null)
    }

    private suspend fun createFromSystemContact(uri: Uri) {
        LoadingDialog.withLoading(requireContext()) {
            when (val result = viewModel.createClientFromContact(uri)) {
                is LoadResult.Success -> {
                    AnalyticsTracker.track(
                        AnalyticsEvent.CLIENT_CREATED,
                        mapOf("from" to EntityKind.PHONE_CONTACTS)
                    )
                    navigateTo(ClientCallTarget(result.payload.id), M())
                }

                is LoadResult.Failure -> {
                    // Only the first phone or email field error is shown; any other failure gets
                    // the generic dialog. A null error value is shown as an empty string.
                    val fieldError = result.apiErrors.errors.firstOrNull { fe ->
                        fe.field == "client.phones" || fe.field == "client.emails"
                    }
                    if (fieldError != null) {
                        when (fieldError.field) {
                            "client.phones" -> showPhoneErrorDialog(fieldError.value.orEmpty())
                            "client.emails" -> showEmailErrorDialog(fieldError.value.orEmpty())
                        }
                    } else {
                        O()?.let { showDialogFromView(it) }
                    }
                }

                else -> Unit
            }
        }
    }

    private fun requestContactsPermission(context: Context) {
        val permissionListener = object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                try {
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI
                    )
                    // If starting the picker throws, the user sees the same dialog as for a denied
                    // permission.
                    Q0(intent, REQUEST_CONTACT)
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
                // The request goes on without a rationale, so the system prompt appears straight
                // away.
                token?.continuePermissionRequest()
            }
        }

        Dexter.withContext(context)
            .withPermission(Manifest.permission.READ_CONTACTS)
            .withListener(permissionListener)
            .check()
    }

    private fun showPhoneErrorDialog(phone: String) {
        b_2(requireContext())
            .M(R.string.general_error)
            .F(requireContext().getString(R.string.client_editor_text_changed_notification_phone, phone))
            .G(R.string.close, ::dismissPhoneDialog)
            .u()
    }

    private fun dismissPhoneDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun showPermissionDeniedDialog(context: Context) {
        b_2(context)
            .M(R.string.general_error)
            .E(R.string.error_read_contacts)
            .G(R.string.close, ::dismissPermissionDialog)
            .J(R.string.home_permission_settings_button) { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The "package" URI with this app's package name opens its own details page in
                // system settings, where the permission can be granted by hand.
                intent.data = Uri.fromParts("package", z()?.packageName, null)
                P0(intent)
            }
            .u()
    }

    private fun dismissPermissionDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun showEmailErrorDialog(email: String) {
        b_2(requireContext())
            .M(R.string.general_error)
            .F(requireContext().getString(R.string.client_editor_text_changed_notification_email, email))
            .G(R.string.close, ::dismissEmailDialog)
            .u()
    }

    private fun dismissEmailDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun setSelectionMode(enable: Boolean) {
        (L() as? BaseMainFragment)?.setNavigationVisible(!enable)
        if (enable) {
            createContactButton?.hide()
            val menu = toolbar.menu
            val size = menu.size()
            // Every item except search is hidden, so the search view stays usable while other
            // actions are gone.
            for (i in 0 until size) {
                val item = menu.getItem(i)
                if (item.itemId != R.id.action_search) {
                    item.isVisible = false
                }
            }
        } else {
            createContactButton?.show()
            // With no adapter, or one that is not a ScreenPagerAdapter, the FAB is shown again but
            // no page restores its toolbar items.
            val adapter = contactsViewPager.adapter as? ScreenPagerAdapter ?: return
            val currentScreen = adapter.getPageController(
                contactsViewPager.currentItem
            )
            if (currentScreen is ToolbarPageCallback) {
                currentScreen.onSelected(toolbar)
            }
        }
    }

    override fun P(): Boolean {
        val searchItem = toolbar?.menu?.findItem(R.id.action_search)
        // Back first collapses an open search; returning true consumes the event so the screen
        // stays open.
        if (searchItem != null && searchItem.isActionViewExpanded) {
            searchItem.collapseActionView()
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The coroutine is needed because creating the client suspends. Other request codes,
        // cancelled picks and results without a URI are ignored.
        lifecycleScope.launch {
            if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
                data?.data?.let { contactUri -> createFromSystemContact(contactUri) }
            }
        }
    }

    override fun onBind(): ScreenBinder {
        return createLayoutBinder(R.layout.host_layout) { view ->
            // Toolbar
            toolbar.setNavigationOnClickListener { N().K() }
            if (N().j() == 1) {
                toolbar.setNavigationIcon(null)
            }
            toolbar
                .menu
                .addSearchMenuItem(
                    context = toolbar.context,
                    onQueryChanged = viewModel::updateSearchQuery,
                    initialQuery = viewModel.searchQuery,
                    onExpand = { setSelectionMode(true) },
                    onCollapse = { setSelectionMode(false) }
                )
            // ViewPager
            contactsViewPager.adapter = ScreenPagerAdapter(this@ContactsHostScreen, context) {
                z(R.string.pager_title_clients) { ClientsScreen() }
                z(R.string.pager_title_organizations) { OrganizationsScreen() }
            }
            contactsViewPager.c(FabPageChangeListener(contactsViewPager, createContactButton) {
                !toolbar.v()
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
                    // Removing the listener first makes the restore run on the first layout pass
                    // only; otherwise every later layout change would reset the toolbar menu and
                    // the FAB again.
                    view.removeOnLayoutChangeListener(this)
                    // A non-blank query kept in the view model restores search mode after the
                    // screen is rebuilt; a null or blank query leaves the normal toolbar and FAB.
                    setSelectionMode(!viewModel.searchQuery.isNullOrBlank())
                }
            })
            // FAB
            createContactButton.setOnClickListener {
                when (contactsViewPager?.currentItem) {
                    TAB_CLIENTS -> {
                        ClientChoiceDialog.show(context,
                            onManualEntry = {
                                navigateTo(ContactMessage(EntityKind.CLIENTS), M())
                                lifecycleScope.j {
                                    val clients = UserSelectionRequest.loadClients()
                                    // first() throws NoSuchElementException when the loaded list
                                    // is empty.
                                    val firstClient = clients.first()
                                    navigateTo(ClientCallTarget(firstClient.id))
                                }
                            },
                            onFromPhone = {
                                // Import from contacts
                                requestContactsPermission(context)
                            }
                        )
                    }
                    TAB_ORGANIZATIONS -> {
                        navigateTo(DirectedFlag(ListType.ORGANIZATIONS), M())
                    }
                }
            }
            // Analytics on page change
            contactsViewPager.c(
                PageSelectedListener(viewModel.filterIndex) { index ->
                    when (index) {
                        TAB_CLIENTS -> AnalyticsTracker.track(AnalyticsEvent.CLIENTS_OPENED)
                        TAB_ORGANIZATIONS -> AnalyticsTracker.track(AnalyticsEvent.ORGANIZATIONS_OPENED)
                    }
                }
            )
        }
    }

    override fun k0(view: View) {
        // The current page must be saved before the adapter is cleared, so the same tab is shown
        // when the screen is bound again.
        viewModel.filterIndex = contactsViewPager.currentItem
        contactsViewPager.adapter = null
        super.k0(view)
    }

    public companion object {
        /**
         * The same code is checked in onActivityResult to pick out the contact picker result.
         */
        private const val REQUEST_CONTACT: Int = 1000
        /**
         * These indexes must match the order in which pages are added to the pager: clients first,
         * then organizations.
         */
        private const val TAB_CLIENTS: Int = 0
        private const val TAB_ORGANIZATIONS: Int = 1
    }
}
