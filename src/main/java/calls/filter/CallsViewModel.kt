package calls.filter

import androidx.lifecycle.j0_2
import androidx.lifecycle.l0_2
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
import kotlinx.coroutines.g1_2
import kotlinx.coroutines.launch
import livedata.awaitValue
import loader.CurrentUserLoader
import org.koin.core.component.inject
import selection.UserSelectionRequest

class CallsViewModel : TaggedCoroutineHost() {

    private val repository: CallsRepository by inject()
    private val profileApi: AppSettings by inject()
    private val filterStore: CallsFilterStore by inject()

    init {
        loadVirtualPhones()
    }

    val isUserMode: Boolean = profileApi.getProfile().isUser()
    val needsConfiguration = scope.async {
        repository.needsTelephonyConfiguration()
    }

    val profile = scope.async(context = g1_2.b()) {
        profileApi.getProfile()
    }

    val dateRangeHolder = CallsDataSource(dataSourceHost)

    val dateRange = l0_2<DateRange>(DateRange.AllTimeRange())
    val callType = l0_2(CallType.ALL)
    val virtualPhone = l0_2<VirtualPhoneOption>(VirtualPhoneOption.Any)
    val virtualPhones = l0_2<List<VirtualPhoneOption>>(listOf(VirtualPhoneOption.Any))
    val participants = l0_2<List<User>>(emptyList())
    val filterState = l0_2(OnOffOption.OFF)

    // True while any of the filters differs from its default value
    val filterMediator = object : j0_2<Boolean>() {
        fun update(range: DateRange?, type: CallType?, phone: VirtualPhoneOption?, users: List<User>?, accostsOnly: OnOffOption?) {
            o(
                range !is DateRange.AllTimeRange ||
                        type != CallType.ALL ||
                        phone != VirtualPhoneOption.Any ||
                        !users.isNullOrEmpty() ||
                        accostsOnly != OnOffOption.OFF
            )
        }

        init {
            // Each source passes its new value and reads the others' current ones. A null range,
            // type, phone or flag counts as a non-default value, while null users count as empty.
            p(dateRange) { update(it, callType.f(), virtualPhone.f(), participants.f(), filterState.f()) }
            p(callType) { update(dateRange.f(), it, virtualPhone.f(), participants.f(), filterState.f()) }
            p(virtualPhone) { update(dateRange.f(), callType.f(), it, participants.f(), filterState.f()) }
            p(participants) { update(dateRange.f(), callType.f(), virtualPhone.f(), it, filterState.f()) }
            p(filterState) { update(dateRange.f(), callType.f(), virtualPhone.f(), participants.f(), it) }
        }
    }

    private fun loadVirtualPhones() = scope.launch {
        val phones = listOf<VirtualPhoneOption>(
            VirtualPhoneOption.Any) +
                (repository.fetchVirtualPhones().data ?: emptyList()).map { VirtualPhoneOption.SpecificPhoneOption(it) }

        val filter = filterStore.loadFilter()

        dateRange.o(filter?.dateRange ?: DateRange.AllTimeRange())
        callType.o(filter?.callType?.callType ?: CallType.ALL)

        // A stored phone is kept only if it equals one of the fetched options; otherwise the
        // filter falls back to Any.
        val option = filter?.virtualPhoneOption?.takeIf { it in phones }
        virtualPhone.o(option ?: VirtualPhoneOption.Any)

        virtualPhones.o(phones)
        participants.o(filter?.participants ?: emptyList())

        // The accosts-only switch is restored from the stored type filter, not stored separately.
        val state = if (filter?.callType?.hasAccostsOnly() == true) OnOffOption.ON else OnOffOption.OFF
        filterState.o(state)

        // Applying here hands the restored filter to the data source and saves it again.
        applyFilter()
    }

    /**
     * Each awaitValue suspends until its holder has a value.
     */
    suspend fun applyFilter() {
        val callFilter = CallFilter(
            callType = TypeFilter.of(
                callType.awaitValue(),
                filterState.awaitValue() == OnOffOption.ON
            ),
            virtualPhoneOption = virtualPhone.awaitValue(),
            participants = participants.awaitValue(),
            dateRange = dateRange.awaitValue()
        )

        dateRangeHolder.dateRangeValue.value = callFilter
        // Persisting lets the next loadFilter restore this filter.
        filterStore.saveFilter(callFilter)
    }

    fun awaitSelectedUsers() {
        scope.launch {
            // Only SelectableUser.User entries are kept, and they replace the previous
            // participants rather than adding to them.
            val result = CurrentUserLoader.awaitSelection(UserSelectionRequest).filterIsInstance<SelectableUser.User>().map { it.user }
            participants.m(result)
        }
    }

    /**
     * Only the holders are reset; applyFilter must run for the data source or store to change.
     */
    fun reset() {
        dateRange.m(DateRange.AllTimeRange())
        callType.m(CallType.ALL)
        virtualPhone.m(VirtualPhoneOption.Any)
        participants.m(emptyList())
        filterState.m(OnOffOption.OFF)
    }

    suspend fun fetchCallHistory(number: String, spam: Boolean) =
        repository.editSpamByNumber(number, spam)
}
