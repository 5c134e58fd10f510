/*
 * Saves the updated client from a successful detach response back into the repository through
 * save.
 */
package client.repository

import com.belbero.model.contact.Client
import com.belbero.networking.LoadResult

class DetachOrganizationHandler(
    private val repository: ClientRepository
) {
    suspend operator fun invoke(response: LoadResult.Success<Client>) {
        val client = response.payload
        repository.save(client)
    }
}
