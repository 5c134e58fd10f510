/*
 * After a successful delete response, removes the client with the constructor's id from local
 * storage; the response itself is not read.
 */
package client.repository

import com.belbero.networking.LoadResult
import retrofit2.Response

class DeleteClientHandler(
    private val repository: ClientRepository,
    private val id: Long
) {
    suspend operator fun invoke(response: LoadResult.Success<Response<Unit>>) {
        repository.deleteLocalClient(id)
    }
}
