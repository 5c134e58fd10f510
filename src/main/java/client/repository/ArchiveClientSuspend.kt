package client.repository

import com.belbero.networking.LoadResult
import qr.s_2

internal class ArchiveClientSuspend(
	val repository: ClientRepository,
	val id: Long,
) : suspend (LoadResult.Success<s_2<Unit>>) -> Unit {

	/**
	 * The result payload is ignored. Any success deletes the local copy of this client.
	 */
	override suspend operator fun invoke(result: LoadResult.Success<s_2<Unit>>) {
		repository.deleteLocalClient(id = id)
	}
}
