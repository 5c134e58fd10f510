/*
 * Shows one client's fields as a RecyclerView list, backed by a ClientViewModel taken from a Koin
 * scope keyed by scopeId. The layout binder wires one adapter delegate per item kind: phone and
 * email rows call back into the view model, while the other rows open deeplinks on rootRouter. Two
 * coroutines then feed the screen, one collecting viewModel.items into the adapter and one turning
 * viewModel.actions into toasts, scrolling, pops or a screen swap. The ContactRequest and scope id
 * are written into the args bundle, so the Bundle constructor rebuilds the same screen on restore.
 */
package client.screen

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DelegateAdapter
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.attachment.field.AssignedUsersItem
import app.attachment.field.ChipsFieldItem
import app.attachment.field.EmailFieldItem
import app.attachment.field.OrganizationFieldItem
import app.attachment.field.PhoneNumberItem
import app.attachment.field.Recyclable
import app.attachment.field.TagsFieldItem
import app.attachment.field.UserInfoItem
import app.di6.ContactRequest
import app.client.R
import app.client.activity.ClientActivityScreen
import app.client.viewmodel.ClientViewModel
import app.dialogs.LoadingDialog
import app.feed.item.EntityFieldsItem
import app.items3.DecoratedItem
import app.navigation.BaseScreen
import app.navigation.Deeplink
import com.bluelinelabs.conductor.Router
import app.navigation.popScreen
import app.navigation.presentScreen
import app.navigation.pushScreen
import app.parcel.EmailParcel
import app.parcel.EntityTypeParcel
import app.parcel.IdHolder
import app.parcel.InboxSelection
import app.parcel.OrganizationRef
import app.parcel.PhoneNote
import app.parcel.PhoneParcel
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import app.ui3.CloseAction
import app.ui3.DismissAction
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import app.ui4.hideKeyboard
import assigned.AssignedDeeplink
import assigned.AssignedType
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.model.properties.PropertyType
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.launch
import com.belbero.model.inbox.InboxContact
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import select.organizations.SelectOrganizationsFragment

class ClientScreen : BaseScreen {

    /**
     * Request the screen was opened with; its id, emailVerified and phoneVerified values drive the
     * list setup, the navigation targets and the back-stack handling below.
     */
    private val parameters: ContactRequest
    private val scopeId: String

    /**
     * Both arguments go into the Controller args under the same keys the Bundle constructor reads,
     * so a restored screen gets identical values.
     */
    constructor(parameters: ContactRequest, scopeId: String = "") : super(
        bundleOf(
            "ARG_PARAMETERS" to parameters,
            "ARG_SCOPE_ID" to scopeId
        )
    ) {
        this.parameters = parameters
        this.scopeId = scopeId
    }

    /**
     * If a key is missing on restore, a default ContactRequest() and an empty scope id are used
     * instead.
     */
    constructor(bundle: Bundle) : this(
        bundle.getParcelable<ContactRequest>("ARG_PARAMETERS") ?: ContactRequest(),
        bundle.getString("ARG_SCOPE_ID") ?: ""
    )

    /**
     * Resolved on first access, from the binder's callbacks or collectors, so the scope is created
     * no earlier than the first binding.
     */
    private val viewModel by lazy {
        val qualifier = named(ClientViewModel::class.java.name)
        val koin = getKoin()
        // The close listener is added only when this screen finds no scope with this id, so a
        // screen that joins an already open scope does not close it on destroy.
        if (koin.getScopeOrNull(scopeId) == null) {
            // Closes the Koin scope once this screen is destroyed
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    koin.getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // The view model class name is the scope qualifier, and parametersOf hands this screen's
        // ContactRequest to the view model's definition.
        koin.getOrCreateScope(scopeId, qualifier).get<ClientViewModel>(
            ClientViewModel::class
        ) { parametersOf(parameters) }
    }

    override fun createBinder() = createLayoutBinder(R.layout.client_screen) {
        // With an unverified email, the app bar and create button stay hidden; setupRecyclerScroll
        // checks the same flag.
        if (!parameters.emailVerified) {
            rootView.findViewById<AppBarLayout>(R.id.appbar).visibility = View.GONE
            rootView.findViewById<FloatingActionButton>(R.id.createButton).visibility = View.GONE
        }

        rootView.findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { popScreen(router) }
        }

        rootView.findViewById<RecyclerView>(R.id.recycler).apply {
            val layoutManager = LinearLayoutManager(context)
            // With no item animator, each setItems update changes the list without animations.
            itemAnimator = null
            setLayoutManager(layoutManager)
            addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(context, R.color.accent))
            // One delegate per item kind; the adapter matches each DecoratedItem to its delegate
            // when items arrive from the view model.
            val delegateAdapter = DelegateAdapter<DecoratedItem<*>>().apply {
                setDelegates(
                    PhoneNumberItem.createDelegate(
                        onChatAction = { navigateTo(PhoneParcel(it)) },
                        onSendAction = {
                            viewModel.clientFlow.value.data?.also { client ->
                                navigateTo(PhoneNote(it, client.fullName))
                            }
                            AnalyticsTracker.track(AnalyticsEvent.WHATSAPP_SEND_CLICKED)
                        },
                        onAddAction = { viewModel.addContact(it) },
                        onRemoveAction = { viewModel.removeItem(it) }
                    ),
                    EmailFieldItem.createDelegate(
                        onChatAction = { navigateTo(EmailParcel(it)) },
                        onAddAction = { viewModel.addContact(it) },
                        onRemoveAction = { viewModel.removeItem(it) }
                    ),
                    OrganizationFieldItem.createDelegate(
                        selectOrganization = {
                            presentScreen(
                                rootRouter,
                                SelectOrganizationsFragment(emptyList())
                            )
                        },
                        openOrganization = { dispatchAction(OrganizationRef(it), rootRouter) }
                    ),
                    TagsFieldItem.createDelegate(
                        onSelected = {
                            with(it) {
                                // Opens the property list picker for this tag field, keyed by the
                                // property id and the client id, seeded with the ids currently
                                // selected.
                                dispatchAction(
                                    PropertyListParcel(property.toPropertyId(), parameters.id, it.selectedIds.value),
                                    rootRouter
                                )
                            }
                        },
                        onManageAction = {
                            with(it) {
                                // Same keys as the selection picker, but sent as a
                                // PropertyListFlagParcel with the current selection as initialIds.
                                dispatchAction(
                                    PropertyListFlagParcel(
                                        propertyId = property.toPropertyId(),
                                        primaryId = parameters.id,
                                        initialIds = it.selectedIds.value
                                    ),
                                    rootRouter
                                )
                            }
                        }
                    ),
                    AssignedUsersItem.createDelegate(
                        onSelected = {
                            dispatchAction(
                                AssignedDeeplink(
                                    parameters.id,
                                    AssignedType.CLIENT
                                ),
                                rootRouter
                            )
                        }
                    ),
                    UserInfoItem.createDelegate(onSelected = { dispatchAction(IdHolder(it.id), rootRouter) }),
                    EntityFieldsItem.createDelegate {
                        // The tapped entity type is wrapped in a parcel and routed like every
                        // other deeplink here, through rootRouter.
                        dispatchAction(EntityTypeParcel(it), rootRouter)
                    },
                    ChipsFieldItem.createDelegate {
                        // Only the inbox contact chips field navigates; taps on chips of any other
                        // property are ignored.
                        when (it.property.field) {
                            PropertyType.INTERACTIVE_INBOX_CONTACT_IDS -> {
                                // Each chip item is cast to InboxContact, so this field's items
                                // must all be InboxContact or the cast throws; their ids are sent
                                // with the client id.
                                dispatchAction(InboxSelection(parameters.id, it.items.value.map { (it as InboxContact).id }), rootRouter)
                            }
                            else -> return@createDelegate
                        }
                    }
                )
            }
            // The adapter is attached before the collectors below start, so the first emitted list
            // has a target.
            setAdapter(delegateAdapter)

            rootView.findViewById<FloatingActionButton>(R.id.createButton).apply {
                // The binder's context is passed so the loading dialog is shown on this screen's
                // context.
                setOnClickListener { launchCreateClient(this@createLayoutBinder.context, it) }
            }

            // collectIndexed numbers emissions from zero, so the attach hook is installed once per
            // collection, on the first list, not on every update.
            mainScope.launch(childJob) {
                viewModel.items.collectIndexed { index, items ->
                    delegateAdapter.setItems(items)
                    if (index == 0) {
                        setupRecyclerScroll()
                    }
                }
            }

            mainScope.launch(childJob) {
                // receiveAsFlow leaves the channel open when collection ends, so a rebuilt view
                // collects it again; each action is still handled by exactly one collector.
                viewModel.actions.receiveAsFlow().collect { action ->
                    when (action) {
                        is ToastMessage -> action.show(this@ClientScreen.view)
                        is DismissAction -> rootView?.findViewById<RecyclerView>(R.id.recycler)?.scrollToPosition(0)
                        is CloseAction -> {
                            // A CloseAction pops this screen off its own router, not rootRouter.
                            popScreen(router)
                        }
                        is LongValueAction -> {
                            // With an unverified phone, the first ClientActivityScreen on the back
                            // stack, if any, is removed and a ClientHostScreen for the id carried
                            // in the action is pushed; otherwise the top controller is simply
                            // popped.
                            if (!parameters.phoneVerified) {
                                router.backstack
                                    .firstOrNull { it.controller is ClientActivityScreen }
                                    ?.also {
                                        router.popController(it.controller)
                                    }

                                pushScreen(
                                    router,
                                    ClientHostScreen(
                                        parameters = ContactRequest(action.value)
                                    )
                                )
                            } else {
                                router.popCurrentController()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Disables the tapped button, hides the keyboard and runs createClient inside the loading
     * dialog. The button is re-enabled only on the line after createClient returns, so it stays
     * disabled while the call is in flight.
     */
    private fun launchCreateClient(context: Context, action: View) =
        mainScope.launch {
            action.isEnabled = false
            view?.also { it.hideKeyboard() }
            LoadingDialog.withLoading(context) {
                viewModel.createClient()
                action.isEnabled = true
            }
        }

    // Notifies the first list item once the first child view is attached
    private fun setupRecyclerScroll() {
        // Skipped for unverified email, matching the reduced layout createBinder sets up for that
        // case.
        if (!parameters.emailVerified) {
            return
        }
        // The listener removes itself on the first child attach, so recycle() is called at most
        // once per installation, on the holder at position 0 and only when that holder implements
        // Recyclable.
        rootView!!.findViewById<RecyclerView>(R.id.recycler).addOnChildAttachStateChangeListener(
            object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    rootView!!.findViewById<RecyclerView>(R.id.recycler).also { recycler ->
                        recycler.removeOnChildAttachStateChangeListener(this)
                        (recycler.findViewHolderForAdapterPosition(0) as? Recyclable)?.recycle()
                    }
                }

                override fun onChildViewDetachedFromWindow(view: View) {
                }
            }
        )
    }

    /**
     * Opens what [deeplink] names through its registered navigator, on [router].
     */
    private fun dispatchAction(deeplink: Deeplink, router: Router) = navigateTo(deeplink, router)
}
