package app.repository2

import co.quateto.core.model.crm.Color
import co.quateto.core.model.crm.FunnelList
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class FunnelRepository : KoinComponent {

    private val apiClient: HttpClient by inject()

    // Stage colours by id, filled on each successful fetch
    private val colorStore = mutableMapOf<Long, Color>()

    /**
     * Only the colour list from the response metadata is returned. The rest of the FunnelList body
     * is dropped.
     */
    suspend fun stageColors(): LoadResult<List<Color>> = suspendRequest({
        val response = apiClient.get("funnels")
        if (!response.status.isSuccess()) {
            // Non-success statuses are thrown here, so the request ends as an error instead of
            // decoding the body as a FunnelList.
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<FunnelList>().meta.colors
    }) {
        // putAll never removes entries, so colours missing from a newer response stay cached. On
        // duplicate ids, the later colour wins.
        setOnSuccessBlock { payload ->
            colorStore.putAll(payload.data.map { it.id to it }.toMap())
        }
    }
}
