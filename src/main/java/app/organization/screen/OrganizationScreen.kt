/*
 * A navigation screen that lists an organization's fields and sends taps on them to other screens.
 * Its binder sets up the RecyclerView with delegates that navigate using the presenter's
 * organizationId, fills the list from the presenter's fields state and reacts to presenter
 * messages. The presenter comes lazily from a Koin scope keyed by the scope id passed in the
 * arguments. When this screen creates that scope, it closes the scope after the screen is
 * destroyed.
 */
package app.organization.screen

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import assigned.AssignedDeeplink as AssignedParcel
import assigned.AssignedType
import app.attachment.field.AssignedUsersItem
import app.attachment.field.TagsFieldItem
import app.coroutines.collectIn
import app.items3.DecoratedItem
import app.list.ItemList
import app.navigation.NavScreen
import app.organization.R
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import co.quateto.gap.R as UiR
import app.ui3.DismissAction
import app.ui3.ToastMessage
import co.quateto.core.ui.view.DefocusingFrameLayout
import com.bluelinelabs.conductor.Controller
import org.koin.core.qualifier.named

class OrganizationScreen(scopeId: String) : NavScreen(bundleOf("ARG_SCOPE_ID" to scopeId)) {

    /**
     * Restores the screen from saved arguments. A missing id becomes an empty string, and that
     * string is then used as the Koin scope id.
     */
    constructor(bundle: Bundle) : this(bundle.getString("ARG_SCOPE_ID") ?: "")

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.screen_organization) {
        val recyclerBinder = bind<RecyclerView>(R.id.recycler) {
            val adapter = ItemAdapter<DecoratedItem<*>>()
            val itemList = ItemList<DecoratedItem<*>>()
            val recycler = getView()
            // The item list is attached under key 0 as the adapter's source, so whatever setItems
            // puts in it is what the recycler shows.
            adapter.addSource(0, itemList)
            // With no item animator, updates from the fields state redraw the rows without change
            // animations.
            recycler.itemAnimator = null
            recycler.layoutManager = LinearLayoutManager(recycler.context)
            recycler.addItemDecoration(DecoratedItem.createItemDecoration())
            // The divider color is set through a call on DecoratedItem itself rather than on this
            // adapter.
            DecoratedItem.setDividerColor(ContextCompat.getColor(recycler.context, UiR.color.divider))
            // Tapping assigned users opens the assigned screen for this organization. The tags
            // save and delete actions both build property-list parcels from the tapped item's
            // property id and its current selected ids, and delete uses the flag variant.
            adapter.setDelegates(
                listOf(
                    AssignedUsersItem.delegate {
                        navigate(
                            AssignedParcel(
                                id = presenter.organizationId,
                                type = AssignedType.ORGANIZATION
                            ),
                            router
                        )
                    },
                    TagsFieldItem.delegate(
                        save = {
                            navigate(
                                PropertyListParcel(
                                    fieldId = it.property.toPropertyId(),
                                    organizationId = presenter.organizationId,
                                    selected = it.selectedIds.value
                                ),
                                router
                            )
                        },
                        delete = {
                            navigate(
                                PropertyListFlagParcel(
                                    fieldId = it.property.toPropertyId(),
                                    organizationId = presenter.organizationId,
                                    selected = it.selectedIds.value
                                ),
                                router
                            )
                        },
                    )
                )
            )
            recycler.adapter = adapter
            // Each emission of the fields state replaces the whole list contents.
            collectFlow(presenter.getFieldsState()) {
                itemList.setItems(it)
            }
        }

        // A ToastMessage is shown on this screen's view, and a DismissAction scrolls the list back
        // to the first position. Other message types are ignored.
        collectIn(presenter.messages, scope) { message ->
            when (message) {
                is ToastMessage -> message.show(view)
                is DismissAction -> recyclerBinder.getView().scrollToPosition(0)
            }
        }

        // This is tracked inside the binder block, so it fires each time that block runs.
        AnalyticsTracker.track(AnalyticsEvent.ORGANIZATION_OPENED)
    }

    private val scope get() = actionScope

    /**
     * Created on first access, which happens inside the binder. The Koin qualifier is the view
     * model's class name.
     */
    private val presenter: OrganizationViewModel by lazy {
        val qualifier = named(OrganizationViewModel::class.java.name)
        // The close listener is added only when this access will create the scope. If a scope with
        // this id already exists, this screen adds no listener and never closes it.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            // the presenter scope is closed from a lifecycle callback of this screen
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    // getScopeOrNull lets this step pass over a scope that is already closed
                    // instead of failing.
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // Reuses the scope with this id or creates it with the qualifier, then resolves the view
        // model from that scope.
        getKoin().getOrCreateScope(scopeId, qualifier).get<OrganizationViewModel>()
    }

    override fun handleBack(): Boolean {
        // If the root view is a DefocusingFrameLayout and hideKeyboard returns true, the back
        // press is consumed. Only otherwise does NavScreen handle it.
        return (view as? DefocusingFrameLayout)?.hideKeyboard() ?: false || super.handleBack()
    }
}
