/*
 * Loads the addon list from the Koin-injected API service and wraps the suspending call in
 * suspendRequest, so callers receive a LoadResult.
 */
package app.repository2

import co.quateto.core.api.ApiV3Service
import com.belbero.model.addon.Addon
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import app.config.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AddonRepository : KoinComponent {
    private val apiService: ApiV3Service by inject()
    private val settings: AppSettings by inject()

    suspend fun addons(): LoadResult<List<Addon>> {
        // When the response has null data, the request yields an empty list rather than null.
        return suspendRequest { apiService.addons().data ?: emptyList() }
    }
}
