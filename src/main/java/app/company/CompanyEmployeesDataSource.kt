/*
 * Supplies a paged list of one company's employees to the SimpleDataSource base. The starting list
 * comes from the injected user cache, filtered by companyId. Remote pages come from the employees
 * endpoint and are written back into that cache. Users become contact items through UserItem.
 * Kicking an employee or changing a role edits the in-memory items inside an operation block and
 * then renders.
 */
package app.company

import app.di2.IdTokenStore
import app.di2.tokenId
import app.items2.UserItem
import app.items3.DecoratedItem
import app.repository2.SimpleDataSource
import cache.LongKeyCache
import co.quateto.core.misc.OnlineProvider
import com.belbero.model.DataEnvelope
import com.belbero.model.Role
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import org.koin.core.component.inject
import org.koin.core.qualifier.TypeQualifier

class CompanyEmployeesDataSource(
    private val companyId: Long,
    parentJob: Job
) : SimpleDataSource<User>(
    loadOnStart = true,
    parentJob = parentJob
) {

    private val client: HttpClient by inject()

    private val users: LongKeyCache<User> by inject(TypeQualifier(User::class))

    private val onlineProvider: OnlineProvider by inject()

    private val session: IdTokenStore by inject()

    override suspend fun mapToItems(list: List<User>): List<DecoratedItem<*>> =
        UserItem.createContactItems(list, onlineProvider, session.tokenId())

    override suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<User>> {

        return suspendRequest({
            // next page after the items loaded so far
            val response = client.get("employees") {
                // The page is 1-based and derived from the number of items already held: with
                // threshold 20 and 45 items loaded, 45 / 20 + 1 requests page 3.
                parameter("page", list.size / threshold + 1)
                parameter("per", threshold)
            }
            // A non-success status is turned into a thrown ResponseException, so an error body is
            // never parsed as a user envelope.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<User>>>().data
        }) {
            // Fetched users are merged into the shared cache keyed by id, which is where
            // fetchInitial later reads from.
            setOnSuccessBlock { result ->

                users.putAll(result.data.associateBy { it.id })
            }
        }
    }

    /**
     * Builds the starting list only from cached users whose companyId matches this source.
     */
    override suspend fun fetchInitial(): List<User> =
        users.snapshot().values.filter {

            it.companyId == companyId
        }.toList()

    fun kickEmployee(userId: Long): Job {

        return operation {

            this@CompanyEmployeesDataSource.items.removeAll { it.id == userId }
            render(this)
        }
    }

    fun setEmployeeRole(userId: Long, role: Role): Job {

        return operation {

            val pending = this@CompanyEmployeesDataSource.items.indexOfFirst { it.id == userId }
            // An unknown userId leaves items unchanged and skips render.
            if (pending == -1) return@operation
            val user = this@CompanyEmployeesDataSource.items[pending]
            // Swaps the list slot for a copy that has the new companyRole, keeping the user's
            // other fields.
            this@CompanyEmployeesDataSource.items[pending] = user.copy(companyRole = role)
            render(this)
        }
    }

    /**
     * Only calls the base stop().
     */
    fun refresh() = stop()
}
