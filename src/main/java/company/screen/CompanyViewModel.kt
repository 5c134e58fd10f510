/*
 * Backs a company settings screen: it exposes the company, the signed-in profile, its currency and
 * live employee and virtual-phone lists, and passes edits on to the company repository. Each
 * employee action calls the repository first, and only on LoadResult.Success does it record
 * analytics (where the action has an event) and update the local employee list, so a failed call
 * leaves that list as it was. The employee source runs on the host's job and is stopped in
 * onCleared.
 */
package company.screen

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.chat2.ChatRepository
import app.company.CompanyEmployeesDataSource
import app.company.CompanyVirtualPhonesDataSource
import app.di2.IdTokenStore
import app.di2.ProfileStore
import app.di2.tokenId
import app.navigation.TaggedCoroutineHost
import app.repository2.CompanyRepository
import app.resources.R
import validator.FlowValidator
import co.quateto.core.model.Chat
import co.quateto.core.model.ReceiptData
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.company.CompanyWithSettings
import co.quateto.core.model.request.ChatData
import co.quateto.core.model.request.ChatRequest
import com.belbero.model.Role
import com.belbero.model.bootstrap.Profile
import com.belbero.model.company.ClientVisibilitySetting
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

class CompanyViewModel : TaggedCoroutineHost() {
    private val repository: CompanyRepository by inject()
    private val apiClient: ChatRepository by inject()
    private val sessionManager: ProfileStore by inject()
    private val accountStore: IdTokenStore by inject()
    private val appContext: Context by inject()

    val companyState: LiveData<LoadResult<CompanyWithSettings>> = repository.company()

    /**
     * Read once when the view model is created, so currency and employeeUpdates are built from
     * this snapshot.
     */
    val profile: Profile = sessionManager.value

    /**
     * Emits the profile's currency once; updateCurrency only saves through the repository and does
     * not re-emit here.
     */
    val currency: LiveData<String> = liveData {
        emit(profile.companySettings.currency)
    }

    /**
     * A profile without a companyId is passed as -1L instead of null.
     */
    val employeeUpdates = CompanyEmployeesDataSource(
        profile.companyId ?: -1L,
        job
    )

    val searchState = CompanyVirtualPhonesDataSource()

    /** The virtual phones list under the name the contacts screen (ContactsFragment) reads. */
    val dataSource get() = searchState

    val searchText = MutableStateFlow("")
    val selectedEmail = MutableStateFlow<String?>(null)
    /**
     * Built on the host scope and the injected app context, with one rule registered for both
     * searchText and selectedEmail.
     */
    private val pager = FlowValidator(
        scope = scope,
        context = appContext,
    ) {
        addRule(
            searchText,
            selectedEmail,
            R.string.company_name_too_long
        ) {
            // The text must be at most 255 characters: 255 passes, but 256 fails and shows the
            // company_name_too_long message.
            it.length < 256
        }
    }

    /**
     * Any failed subscription load gives false, as does a receipt with 0 available licences; for
     * example, 3 licences gives true.
     */
    suspend fun hasAvailableLicences(): Boolean {
        val result = repository.subscription()
        return result is LoadResult.Success<ReceiptData> &&
                result.payload.receipt.availableLicenses() > 0
    }

    suspend fun checkSubscription(): Boolean {
        return repository.hasTelephonyAddon()
    }

    suspend fun kickEmployee(user: User): LoadResult<Unit> {
        // A kicked user is removed from the local list by id, while suspendEmployee and
        // unsuspendEmployee reload the whole list instead.
        return repository.kickEmployee(user.id).also {
            if (it is LoadResult.Success) {
                AnalyticsTracker.track(AnalyticsEvent.USER_REMOVED, mapOf("email" to user.email))
                employeeUpdates.kickEmployee(userId = user.id)
            }
        }
    }

    suspend fun suspendEmployee(user: User): LoadResult<Unit> {
        return repository.suspendEmployee(user.id).also {
            if (it is LoadResult.Success) {
                AnalyticsTracker.track(AnalyticsEvent.USER_DISABLED, mapOf("email" to user.email))
                employeeUpdates.refresh()
            }
        }
    }

    suspend fun updateVisibility(
        clientVisibilitySetting: ClientVisibilitySetting
    ): LoadResult<Unit> {
        return repository
            .saveClientVisibilitySetting(clientVisibilitySetting)
    }

    suspend fun updateCompanyName(companyName: String): LoadResult<Unit> {
        return repository.saveCompanyName(companyName)
    }

    suspend fun switchEmployeeRole(
        userId: Long,
        role: Role,
    ): LoadResult<User> {
        // The local list is given the requested role, not a value taken from the returned User
        // payload.
        return repository.switchEmployeeRole(userId, role).also {
            if (it is LoadResult.Success) {
                employeeUpdates.setEmployeeRole(userId = userId, role = role)
            }
        }
    }

    suspend fun unsuspendEmployee(user: User): LoadResult<Unit> {
        return repository.unsuspendEmployee(user.id).also {
            if (it is LoadResult.Success) {
                AnalyticsTracker.track(AnalyticsEvent.USER_ENABLED, mapOf("email" to user.email))
                employeeUpdates.refresh()
            }
        }
    }

    /**
     * True only when userId equals the id read from the token store.
     */
    fun isCurrentUser(userId: Long): Boolean {
        return accountStore.tokenId() == userId
    }

    /**
     * Stops the employee source, which was created with the host's job.
     */
    override fun onCleared() {
        employeeUpdates.stop()
    }

    companion object {}
    /**
     * Sends a DISCUSSION chat request whose member list holds only userId. Unlike the employee
     * actions, it does not change any local state.
     */
    suspend fun createDiscussionChat(userId: Long): LoadResult<Chat> {
        return apiClient.createChat(
            ChatRequest(
                ChatData(
                    null,
                    SubTypeChat.DISCUSSION,
                    listOf(userId)
                )
            )
        )
    }

    suspend fun updateCurrency(currency: String): LoadResult<Unit> {
        return repository.saveCompanyCurrency(currency)
    }
}
