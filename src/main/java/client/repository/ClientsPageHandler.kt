/*
 * Stores a successful page of clients in the repository through saveAll, without filtering or
 * reordering the list.
 */
package client.repository

import com.belbero.model.contact.Client
import com.belbero.networking.LoadResult

class ClientsPageHandler(
    private val repository: ClientRepository
) {
    suspend operator fun invoke(response: LoadResult.Success<List<Client>>) {
        val clients = response.payload
        repository.saveAll(clients)
    }
}
