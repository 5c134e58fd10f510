/*
 * Configures a request that loads one client from the API and saves it locally on success. On
 * error it falls back to the cached local record.
 */
package client.repository

import com.belbero.model.contact.Client
import com.belbero.networking.DataRequestBuilder
import app.mapper.ClientMapper

internal class ByIdRequestBuilder(
	val repository: ClientRepository,
	val id: Long,
) : (DataRequestBuilder<Client>) -> Unit {

	override operator fun invoke(request: DataRequestBuilder<Client>) {
		request.setRequestBlock {
			// The client from the server.
			repository.apiService.getClientById(id).data
		}

		request.setOnSuccessBlock { result ->
			repository.save(
				client = result.payload,
			)
		}

		request.setOnErrorResultBlock { result ->
			val shelfItem = repository.clientLocalDao.findShelfItem(
				id = id,
			)

			// The error result is kept, but its data becomes the mapped cached client, or null
			// when no local record exists.
			result.copy(
				data = shelfItem?.let { ClientMapper.toModel(it) },
			)
		}
	}
}
