/*
 * Saves a successfully loaded client by passing the result's payload unchanged to the repository's
 * save.
 */
package client.repository

import com.belbero.model.contact.Client
import com.belbero.networking.LoadResult

class EditClientContinuation(private val repository: ClientRepository) {
    suspend fun invoke(result: LoadResult.Success<Client>) {
        repository.save(result.payload)
    }
}
