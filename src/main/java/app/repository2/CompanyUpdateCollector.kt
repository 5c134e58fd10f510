package app.repository2

import co.quateto.core.model.company.CompanyWithSettings
import com.belbero.networking.LoadResult

class CompanyUpdateCollector(private val repository: CompanyRepository) {
    suspend fun collect(result: LoadResult.Success<CompanyWithSettings>) {
        val (company, companySettings) = result.payload
        // Settings are always written, even when the response has no company, because they live in
        // the profile store.
        repository.prefs.profileService.update { it.copy(companySettings = companySettings) }
        // The stored company is only replaced when the response carries one
        company?.also {
            repository.prefs.accountRepository.update { _ -> it }
        }
    }
}
