/*
 * Deletes the local copy of the client with the captured id when handed a successful Unit
 * response.
 */
package client.repository

import com.belbero.networking.LoadResult
import retrofit2.Response

internal class ArchiveClientSuspend(
	val repository: ClientRepository,
	val id: Long,
) : suspend (LoadResult.Success<Response<Unit>>) -> Unit {

	override suspend operator fun invoke(result: LoadResult.Success<Response<Unit>>) {
		// The result itself is not read.
		repository.deleteLocalClient(clientId = id)
	}
}
