/*
 * Builds a call filter screen where each spinner writes its chosen position into a LiveData field
 * of a Koin-scoped view model. Each field is also mapped back to a spinner position, so values
 * changed elsewhere move the spinners too: a side effect of another spinner, a reset, or a
 * user-selection result. The Apply button awaits the view model's applyFilter in a coroutine and
 * only then pops the screen. Toolbar back pops without calling it.
 */
package calls.filter

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import app.adapter3.FilterTitleAdapter
import app.adapter3.SortTitleAdapter
import app.adapter3.VirtualPhoneOptionAdapter
import app.callfilter.CallType
import app.callfilter.OnOffOption
import app.callfilter.PhoneSelection
import app.callfilter.VirtualPhoneOption
import app.calls2.CallsFilterAdapter
import app.di7.ScreenLayouts
import app.di7.ViewIds
import app.filter2.DateRange
import app.filter2.DateRangeAdapter
import com.bluelinelabs.conductor.Controller
import app.navigation.NavScreen
import app.navigation.navigate
import app.navigation.popScreen
import app.ui.binding.LifecycleViewBinder
import app.ui.binding.bindVisibility
import app.widget.bindSelectedPositionLiveData
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belbero.model.user.select.SelectionParameters
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import selectusers.SelectUsersFragment

class CallsFilterScreen : NavScreen() {

    // Scoped to this screen; the scope is closed once the screen is destroyed
    private val viewModel: CallsViewModel by lazy {
        // The scope id and qualifier are both the class name, so while the scope is open every
        // screen gets the same view model instance. The close listener is only registered when
        // this screen finds no scope yet, so only the creating screen closes it after its own
        // destruction.
        val scopeId = CallsViewModel::class.java.name
        val qualifier = named(CallsViewModel::class.java.name)
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, qualifier).get<CallsViewModel>(CallsViewModel::class, null, null)
    }

    /**
     * The listener and the mapping below both index into DateRange.standardPeriods(), so this
     * adapter's item order must match that list.
     */
    private val sortAdapter = DateRangeAdapter(DateRange.standardPeriods())

    private val directionAdapter = SortTitleAdapter()
    private val ownerAdapter = VirtualPhoneOptionAdapter()
    private val assigneeAdapter = CallsFilterAdapter()
    private val statusAdapter = FilterTitleAdapter()

    override fun createBinder(): NavScreen.ScreenBinder = createLayoutBinder(ScreenLayouts.callsFilterScreen) { view ->

        val assigneeSpinner: ReselectableSpinner = view.findViewById(ViewIds.participantsSpinner)
        assigneeSpinner.setAdapter(assigneeAdapter)

        val statusSpinner: ReselectableSpinner = view.findViewById(ViewIds.filterStateSpinner)
        statusSpinner.setAdapter(statusAdapter)

        // Bind phones
        viewModel.virtualPhones.observe(this@CallsFilterScreen) { phones ->
            ownerAdapter.setItems(phones ?: emptyList())
        }

        // Bind date range
        val sortBinder = LifecycleViewBinder(view.findViewById<ReselectableSpinner>(ViewIds.dateRangeSpinner), this@CallsFilterScreen)
        sortBinder.view.setAdapter(sortAdapter)
        sortBinder.view.onItemSelectedListener = { index, _ -> viewModel.dateRange.value = DateRange.standardPeriods()[index] }
        // indexOf gives -1 for a value that is not in DateRange.standardPeriods().
        val sortIndexData = viewModel.dateRange.map { v -> DateRange.standardPeriods().indexOf(v) }
        sortBinder.bindSelectedPositionLiveData(sortIndexData)

        // Bind type
        val directionBinder = LifecycleViewBinder(view.findViewById<ReselectableSpinner>(ViewIds.callTypeSpinner), this@CallsFilterScreen)
        directionBinder.view.setAdapter(directionAdapter)
        // The position indexes CallType.values(), so the adapter's rows must follow the enum's
        // declaration order. Choosing OUTGOING also writes OFF to filterState and Any to
        // virtualPhone. Those writes come back through their own mappings and move the status and
        // phone spinners.
        directionBinder.view.onItemSelectedListener = { index, _ ->
            val value = CallType.values()[index]
            viewModel.callType.value = value
            if (value == CallType.OUTGOING) {
                viewModel.filterState.value = OnOffOption.OFF
                viewModel.virtualPhone.value = VirtualPhoneOption.Any
            }
        }
        val directionIndexData = viewModel.callType.map { v -> CallType.values().indexOf(v) }
        directionBinder.bindSelectedPositionLiveData(directionIndexData)

        // Bind virtual phone
        val ownerBinder = LifecycleViewBinder(view.findViewById<ReselectableSpinner>(ViewIds.virtualPhoneSpinner), this@CallsFilterScreen)
        ownerBinder.view.setAdapter(ownerAdapter)
        // This lambda reads the view model's current phone list. It relies on that list being the
        // same one ownerAdapter was filled from by the observer above.
        ownerBinder.view.onItemSelectedListener = { index, _ ->
            viewModel.virtualPhone.value = (viewModel.virtualPhones.value ?: emptyList())[index]
        }
        // A phone missing from the current list falls back to position 0. For example, with phones
        // [A, B], B maps to 1 and C maps to 0. The mapping only re-runs when virtualPhone changes,
        // not when the list itself changes.
        val ownerIndexData = viewModel.virtualPhone.map { v ->
            if (v in (viewModel.virtualPhones.value ?: emptyList()))
                (viewModel.virtualPhones.value ?: emptyList()).indexOf(v)
            else
                0
        }
        ownerBinder.bindSelectedPositionLiveData(ownerIndexData)

        // Bind participants
        val assigneeBinder = LifecycleViewBinder(view.findViewById<ReselectableSpinner>(ViewIds.participantsSpinner), this@CallsFilterScreen)
        assigneeBinder.view.setAdapter(assigneeAdapter)
        assigneeBinder.view.onItemSelectedListener = { position, _ ->
            when (PhoneSelection.values()[position]) {
                PhoneSelection.ANY -> viewModel.participants.value = emptyList()
                // The picker opens with the current participants' ids preselected. The view model
                // is then told to wait for the picked users.
                PhoneSelection.SELECTED -> {
                    val selectedIds = (viewModel.participants.value ?: emptyList()).map { v -> v.id }
                    val spec = SelectionParameters.SelectMultiple(selectedIds)
                    rootRouter.navigate(SelectUsersFragment(spec))
                    viewModel.awaitSelectedUsers()
                }
                else -> {}
            }
        }
        // Besides giving a position, this mapping pushes the participant list into the adapter on
        // every change. A null or empty list gives 0, and any non-empty list gives 1. For example,
        // two participants map to 1, which the listener above reads back as
        // PhoneSelection.values()[1].
        val assigneeIndexData = viewModel.participants.map { v ->
            assigneeAdapter.updateUsers(v ?: emptyList())
            if (v != null && v.isNotEmpty()) 1 else 0
        }
        assigneeBinder.bindSelectedPositionLiveData(assigneeIndexData)

        // Bind status
        val statusBinder = LifecycleViewBinder(view.findViewById<ReselectableSpinner>(ViewIds.filterStateSpinner), this@CallsFilterScreen)
        statusBinder.view.setAdapter(statusAdapter)
        statusBinder.view.onItemSelectedListener = { position, _ -> viewModel.filterState.value = OnOffOption.values()[position] }
        val statusIndexData = viewModel.filterState.map { v -> OnOffOption.values().indexOf(v) }
        statusBinder.bindSelectedPositionLiveData(statusIndexData)

        val applyBinder = LifecycleViewBinder(view.findViewById<MaterialButton>(ViewIds.applyButton), this@CallsFilterScreen)
        // The coroutine runs in the owner's lifecycle scope. popScreen runs only after applyFilter
        // returns, so if that call throws, the screen stays open.
        applyBinder.view.setOnClickListener { applyBinder.owner.lifecycleScope.launch {
            viewModel.applyFilter()
            popScreen(rootRouter)
        } }

        val doneBinder = LifecycleViewBinder(view.findViewById<MaterialButton>(ViewIds.resetButton), this@CallsFilterScreen)
        // The reset button is shown or hidden by filterMediator.
        doneBinder.bindVisibility(viewModel.filterMediator)
        doneBinder.view.setOnClickListener { viewModel.reset() }

        // Filter user specific elements
        view.findViewById<OutlineLayout>(ViewIds.callParticipantLayout)
            .visibility = if (!viewModel.isUserMode) View.VISIBLE else View.GONE

        // Finally, the navigation
        view.findViewById<MaterialToolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            // Going back leaves the chosen values in the scoped view model without calling
            // applyFilter.
            popScreen(rootRouter)
        }
    }
}
