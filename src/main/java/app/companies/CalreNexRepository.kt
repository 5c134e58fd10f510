/*
 * Exposes a single API query as observable data: loadCompanies hands the query to the injected v3
 * service's calreNex inside requestLiveData, returning a LiveData of LoadResult.
 */
package app.companies

import androidx.lifecycle.LiveData
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.AdminCompany
import com.belbero.networking.LoadResult
import com.belbero.networking.requestLiveData
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CalreNexRepository : KoinComponent {

    private val apiService by inject<ApiV3Service>()

    fun loadCompanies(query: String): LiveData<LoadResult<List<AdminCompany>>> =
        requestLiveData {
            apiService.calreNex(query)
        }

}
