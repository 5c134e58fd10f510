/*
 * Once the name-saving request succeeds, writes that name into the stored account record.
 */
package app.repository2

import com.belbero.networking.LoadResult

class SaveCompanyNameCollector(val repository: CompanyRepository, val name: String) {
    suspend fun collect(result: LoadResult.Success<Unit>) {
        repository.prefs.accountRepository.update { it.copy(name = name) }
    }
}
