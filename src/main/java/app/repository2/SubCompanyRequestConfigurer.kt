package app.repository2

import co.quateto.core.model.company.SubCompany
import com.belbero.networking.DataRequestBuilder
import com.belbero.networking.LoadResult

/**
 * Configures a request for fetching sub-companies so that an error result
 * is replaced by a successful empty list.
 */
object SubCompanyRequestConfigurer {
    fun configureRequest(builder: DataRequestBuilder<List<SubCompany>>) {
        builder.run {
            // Any error becomes an empty list, so failure looks like no sub-companies.
            setOnErrorResultBlock(block = { LoadResult.Success(emptyList()) })
        }
    }
}
