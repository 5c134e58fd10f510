/*
 * Saves the user returned by a successful invite request through the repository's account store.
 */
package app.repository2

import com.belbero.model.user.User
import com.belbero.networking.LoadResult

class InviteEmployeeCollector(private val repository: CompanyRepository) {
    suspend fun collect(result: LoadResult.Success<User>) {
        repository.accountStore.saveUser(user = result.payload)
    }
}
