/*
 * Keeps the call-list filter choices (date range, call type, virtual phone, participants and an
 * on/off option) as LiveData holders, restores them from a filter store and combines them into a
 * CallFilter. On creation a coroutine fetches the virtual phones, loads the saved filter, fills
 * every holder and calls applyFilter. applyFilter hands the combined filter to the data source and
 * saves it. reset and awaitSelectedUsers change holders with postValue but never call applyFilter,
 * so their changes reach the data source only when applyFilter runs again.
 */
package calls.filter

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.calls.CallsRepository
import app.calls2.CallsDataSource
import app.calls2.CallsFilterStore
import app.callfilter.CallFilter
import app.callfilter.CallType
import app.callfilter.OnOffOption
import app.callfilter.TypeFilter
import app.callfilter.VirtualPhoneOption
import app.config.AppSettings
import app.filter2.DateRange
import app.navigation.TaggedCoroutineHost
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.results.loadUsers
import livedata.awaitNonNull
import org.koin.core.component.inject
import app.selection.UserSelectionRequest

class CallsViewModel : TaggedCoroutineHost() {

    private val repository: CallsRepository by inject()
    private val profileApi: AppSettings by inject()
    private val filterStore: CallsFilterStore by inject()

    init {
        loadVirtualPhones()
    }

    /**
     * Read once at construction; later profile changes are not reflected.
     */
    val isUserMode: Boolean = profileApi.profile.isUser
    /**
     * Starts as soon as the view model is built; callers await the Deferred for the result.
     */
    val needsConfiguration = scope.async {
        repository.needsTelephonyConfiguration()
    }

    val profile = scope.async(context = Dispatchers.IO) {
        profileApi.profile
    }

    /**
     * Built with the host's job; applyFilter pushes each finished CallFilter into its filterState.
     */
    val dateRangeHolder = CallsDataSource(job)

    val dateRange = MutableLiveData<DateRange>(DateRange.AllTimeRange())
    val callType = MutableLiveData(CallType.ALL)
    val virtualPhone = MutableLiveData<VirtualPhoneOption>(VirtualPhoneOption.Any)
    /**
     * Holds only Any until the fetch in loadVirtualPhones replaces the list.
     */
    val virtualPhones = MutableLiveData<List<VirtualPhoneOption>>(listOf(VirtualPhoneOption.Any))
    val participants = MutableLiveData<List<User>>(emptyList())
    val filterState = MutableLiveData(OnOffOption.OFF)

    // True while any of the filters differs from its default value
    val filterMediator = object : MediatorLiveData<Boolean>() {
        // A null range or type counts as set, but a null user list counts as unset. Example: all
        // defaults plus one participant gives true.
        fun update(range: DateRange?, type: CallType?, phone: VirtualPhoneOption?, users: List<User>?, accostsOnly: OnOffOption?) {
            value = (
                range !is DateRange.AllTimeRange ||
                        type != CallType.ALL ||
                        phone != VirtualPhoneOption.Any ||
                        !users.isNullOrEmpty() ||
                        accostsOnly != OnOffOption.OFF
            )
        }

        init {
            // Each source passes its own new value and reads the other four from their holders, so
            // every change re-evaluates all five filters.
            addSource(dateRange) { update(it, callType.value, virtualPhone.value, participants.value, filterState.value) }
            addSource(callType) { update(dateRange.value, it, virtualPhone.value, participants.value, filterState.value) }
            addSource(virtualPhone) { update(dateRange.value, callType.value, it, participants.value, filterState.value) }
            addSource(participants) { update(dateRange.value, callType.value, virtualPhone.value, it, filterState.value) }
            addSource(filterState) { update(dateRange.value, callType.value, virtualPhone.value, participants.value, it) }
        }
    }

    /**
     * Builds the option list as Any followed by one entry per fetched phone. A failed fetch with
     * null data leaves only Any.
     */
    private fun loadVirtualPhones() = scope.launch {
        val phones = listOf<VirtualPhoneOption>(
            VirtualPhoneOption.Any) +
                (repository.fetchVirtualPhones().data ?: emptyList()).map { VirtualPhoneOption.SpecificPhoneOption(it) }

        val filter = filterStore.loadFilter()

        dateRange.value = filter?.dateRange ?: DateRange.AllTimeRange()
        // The stored TypeFilter is unwrapped to its inner call type, and ALL is used when nothing
        // was saved.
        callType.value = filter?.callType?.callType ?: CallType.ALL

        // A saved phone is restored only if it equals one of the freshly fetched options.
        // Otherwise the selection falls back to Any.
        val option = filter?.virtualPhoneOption?.takeIf { it in phones }
        virtualPhone.value = option ?: VirtualPhoneOption.Any

        virtualPhones.value = phones
        participants.value = filter?.participants ?: emptyList()

        // The on/off option is not stored separately. It is rebuilt from the saved TypeFilter's
        // accosts flag.
        val state = if (filter?.callType?.hasAccostsOnly() == true) OnOffOption.ON else OnOffOption.OFF
        filterState.value = state

        // Runs once the holders are filled, so the data source receives the restored filter even
        // before any user action.
        applyFilter()
    }

    /**
     * Each awaitNonNull suspends until its holder has a value.
     */
    suspend fun applyFilter() {
        val callFilter = CallFilter(
            callType = TypeFilter.create(
                callType.awaitNonNull(),
                filterState.awaitNonNull() == OnOffOption.ON
            ),
            virtualPhoneOption = virtualPhone.awaitNonNull(),
            participants = participants.awaitNonNull(),
            dateRange = dateRange.awaitNonNull()
        )

        // The filter is published before it is saved, so a failure in saveFilter does not stop the
        // list from updating.
        dateRangeHolder.filterState.value = callFilter
        filterStore.saveFilter(callFilter)
    }

    fun awaitSelectedUsers() {
        scope.launch {
            // Only SelectableUser.User entries are kept and unwrapped to their User. Any other
            // selectable kind is dropped.
            val result = UserSelectionRequest.loadUsers().filterIsInstance<SelectableUser.User>().map { it.user }
            participants.postValue(result)
        }
    }

    fun reset() {
        dateRange.postValue(DateRange.AllTimeRange())
        callType.postValue(CallType.ALL)
        virtualPhone.postValue(VirtualPhoneOption.Any)
        participants.postValue(emptyList())
        filterState.postValue(OnOffOption.OFF)
    }

    /**
     * Sets or clears the spam mark for the given number through the repository.
     */
    suspend fun fetchCallHistory(number: String, spam: Boolean) =
        repository.editSpamByNumber(number, spam)
}
