/*
 * Searches sub-companies by a query string through the repository's HTTP session and returns the
 * unwrapped list from the response envelope.
 */
package app.repository2

import co.quateto.core.model.company.SubCompany
import com.belbero.model.DataEnvelope
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

class ExternalCompanyQuery(private val repository: CompanyRepository, private val query: String) {
    suspend fun load(): List<SubCompany> {
        val response = repository.session.get("sub_companies") {
            parameter("query", query)
            parameter("per", "100")
        }
        // Any non-success status throws ResponseException with the request URL as its message, and
        // the body is then never parsed.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body<DataEnvelope<List<SubCompany>>>().data
    }
}
