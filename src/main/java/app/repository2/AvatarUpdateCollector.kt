/*
 * Copies the image from a successful avatar response into the stored account's imageUrl, keeping
 * its other fields.
 */
package app.repository2

import co.quateto.core.model.AvatarResponse
import com.belbero.networking.LoadResult

class AvatarUpdateCollector(private val repository: CompanyRepository) {
    suspend fun collect(result: LoadResult.Success<AvatarResponse>) {
        repository.prefs.accountRepository.update {
            it.copy(imageUrl = result.payload.image)
        }
    }
}
