package client.repository

import com.belbero.networking.LoadResult
import qr.s_2

class DeleteClientHandler(
    private val repository: ClientRepository,
    private val id: Long
) {
    /**
     * The payload is ignored; only the constructor's id is deleted locally.
     */
    suspend operator fun invoke(response: LoadResult.Success<s_2<Unit>>) {
        repository.deleteLocalClient(id)
    }
}
