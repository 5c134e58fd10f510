/*
 * Saves the client carried by a successful load response into the repository; ByIdFlowRequest uses
 * this as its success step.
 */
package client.repository

import com.belbero.model.contact.Client
import com.belbero.networking.LoadResult

class ByIdResponseHandler(
    private val repository: ClientRepository
) {
    suspend operator fun invoke(response: LoadResult.Success<Client>) {
        val client = response.payload
        repository.save(client)
    }
}
