/*
 * Exposes the stored account and the profile's company settings as one LiveData stream of
 * CompanyWithSettings.
 */
package app.repository2

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import co.quateto.core.model.company.CompanyWithSettings
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Builder for creating the company LiveData stream. Associated with
 * @see [CompanyRepository].
 */
class CompanyLiveDataBuilder(private val repository: CompanyRepository) {
    /**
     * Emits again whenever either source changes, after both have emitted once; equal consecutive
     * pairs are dropped.
     */
    fun build(): LiveData<CompanyWithSettings> = combine(
        repository.prefs.profileService.data,
        repository.prefs.accountRepository.data
    ) { profile, company ->
        CompanyWithSettings(company, profile.companySettings)
    }.distinctUntilChanged().asLiveData()
}
