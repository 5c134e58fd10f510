/*
 * Stores every client from a successful list response in the repository with one saveAll call,
 * passing the list on unchanged.
 */
package client.repository

import com.belbero.model.contact.Client
import com.belbero.networking.LoadResult

class ByIdsResponseHandler(
    private val repository: ClientRepository
) {
    suspend operator fun invoke(response: LoadResult.Success<List<Client>>) {
        val clients = response.payload
        repository.saveAll(clients)
    }
}
