/*
 * Holds the inbox screen's filter and account state. Mailbox and ownership selections live in two
 * LiveData fields, and a mediator flags whenever either differs from the default filter.
 * applyFilter turns the current pair into an InboxFilter, pushes it into the data source and
 * persists it. On creation, updateAccounts loads the accounts, restores the saved filter
 * (defaulting to ALL) and then applies it, so the data source starts with the stored selection.
 * The account list drives two derived Boolean streams that emit only on change.
 */
package app.email

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged

import app.calls2.EmailsDataSource
import app.calls2.InboxFilterStore
import app.config.AppSettings
import app.navigation.TaggedCoroutineHost
import app.repository.EmailRepository

import co.quateto.core.model.email.EmailAccount
import co.quateto.core.model.email.InboxFilter
import co.quateto.core.model.email.MailOwnership

import com.belbero.model.bootstrap.Profile
import com.belbero.model.email.Mailbox

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import livedata.awaitNonNull
import livedata.mapNonNull

import org.koin.core.component.inject

class InboxViewModel : TaggedCoroutineHost() {

    private val repository: EmailRepository by inject()
    private val filterRepository: InboxFilterStore by inject()
    private val profileSession: AppSettings by inject()

    val profile: Profile get() = profileSession.profile

    /**
     * Mailbox filter state.
     */
    val mailboxLiveData = MutableLiveData(Mailbox.ALL)

    /**
     * Mail ownership state.
     */
    val ownershipLiveData = MutableLiveData(MailOwnership.ALL)

    /**
     * Email data source holding the inbox filter set by [applyFilter].
     */
    val filterState = EmailsDataSource(job)

    val accountsLiveData = MutableLiveData<List<EmailAccount>>()

    val hasAccounts: LiveData<Boolean> = accountsLiveData.mapNonNull(List<*>::isNotEmpty).distinctUntilChanged()

    /**
     * True when some account is inactive and the profile is an admin or owns that account; an
     * empty list yields false.
     */
    val hasVisibleAccounts: LiveData<Boolean> = accountsLiveData.mapNonNull { accountList ->
        accountList.any { account ->
            !account.isActive && (profile.isAdmin || account.userId == profile.id)
        }
    }.distinctUntilChanged()

    /**
     * Filter observer which tracks changes to mailbox and ownership states.
     * Updates filtered vs non-filtered state based on the currently selected values.
     */
    val filterObserver = object : MediatorLiveData<Boolean>() {
        init {
            addSource(mailboxLiveData) { updateFilterState(it, ownershipLiveData.value) }
            addSource(ownershipLiveData) { updateFilterState(mailboxLiveData.value, it) }
        }

        // Each source passes its new value and reads the other's current value, then flags any
        // difference from InboxFilter.default.
        fun updateFilterState(mailbox: Mailbox?, ownership: MailOwnership?) {
            value = mailbox != InboxFilter.default.mailbox
                    || ownership != InboxFilter.default.mailOwnership
        }
    }

    /**
     * Suspends until both selections hold values, and sets the in-memory filter before calling
     * save.
     */
    suspend fun applyFilter() {
        val mailbox = mailboxLiveData.awaitNonNull()
        val ownership = ownershipLiveData.awaitNonNull()
        val newFilter = InboxFilter(mailbox, ownership)
        filterState.inboxFilterState.value = newFilter
        filterRepository.saveInboxFilter(newFilter)
    }

    fun resetFilter() {
        // postValue applies later on the main thread, so the new values are not readable yet when
        // this returns.
        mailboxLiveData.postValue(InboxFilter.default.mailbox)
        ownershipLiveData.postValue(InboxFilter.default.mailOwnership)
    }

    fun updateAccounts(): Job = scope.launch {
        // A null result becomes an empty list, so hasAccounts emits false instead of staying
        // unset.
        accountsLiveData.postValue((repository.accounts()).data ?: emptyList())

        // Restore the saved filter, falling back to showing everything
        val savedFilter = filterRepository.loadInboxFilter()
        // Direct value assignment, unlike postValue, requires this coroutine to run on the main
        // thread.
        ownershipLiveData.value = savedFilter?.mailOwnership ?: MailOwnership.ALL
        mailboxLiveData.value = savedFilter?.mailbox ?: Mailbox.ALL
        applyFilter()
    }

    init {
        updateAccounts()
    }
}
