/*
 * Keeps users in three places: an in-memory cache keyed by id, a profile store that holds only the
 * signed-in user, and database tables reached through the DAOs. The backend is called through the
 * injected HTTP client. Each request throws on a non-2xx status so that suspendRequest reports a
 * failure. Most endpoints write a successful payload through saveUser or saveUsers, so later cache
 * reads and flows see it. Reads go to the cache first and call byIds only for ids that are
 * missing. Placeholders built from string resources stand in for users the server did not return.
 */
package app.user

import android.content.Context
import app.cache.flow.getOrLoad
import app.cache.flow.loadAllResult
import app.cache.flow.updateCached
import app.chats.converter.DatabaseTransactions
import app.db.dao.CoverDao
import app.db.dao.TagDao
import app.di2.IdTokenStore
import app.di2.UserStore
import app.di2.tokenId
import app.params.addCollectionToRequest
import cache.LongKeyCache
import co.quateto.core.model.request.UserRequest
import co.quateto.core.model.request.UserRequestBody
import com.belbero.model.AssignedUser
import com.belbero.model.DataEnvelope
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import core.R
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import property.mapping.PropertyValueMapper
import usermapping.UserMapper

class UserRepository : KoinComponent {

    private val apiClient by inject<HttpClient>()

    private val session by inject<IdTokenStore>()

    /**
     * Resolved under the User qualifier, and every entry here is keyed by user id. Reads, nickname
     * lookup and byIdsFlow all depend on what saveUser and saveUsers put into it.
     */
    private val userCache: LongKeyCache<User> by inject(named<User>())

    // Access the application context for resolving string resources
    private val context by inject<Context>()

    // Store for the authenticated user's own profile
    private val userStore by inject<UserStore>()

    private val transactor by inject<DatabaseTransactions>()

    private val database by inject<CoverDao>()

    private val syncDao by inject<TagDao>()

    /**
     * The profile store is written only when the id matches the session token id. The cache is
     * updated before the database. Both database writes run in one transaction, so the user row
     * and its property rows commit together.
     */
    suspend fun saveUser(user: User) {
        if (user.id == session.tokenId()) {
            userStore.updateData(user)
        }

        userCache.put(user.id, user)

        transactor.runInTransaction {
            database.insertIfAbsent(UserMapper.toEntity(user))
            // The lambda gives upsertAll the rows that findTagsByIds returns for this one user id
            // under the "USER" key.
            syncDao.upsertAll(PropertyValueMapper.toEntities(user.properties, user.id)) {
                syncDao.findTagsByIds(listOf(user.id), "USER")
            }
        }
    }

    suspend fun saveUsers(users: List<User>) {
        // Only the first entry that matches the signed-in id reaches the profile store, and any
        // later duplicates are ignored.
        users.firstOrNull { it.id == session.tokenId() }?.let {
            userStore.updateData(it)
        }

        // associateBy keeps the last user for a repeated id. For example, two entries with id 5
        // leave only the second one in the cache.
        userCache.putAll(users.associateBy(User::id))

        transactor.runInTransaction {
            // The whole batch is passed in one call, so the DAO sees every user of this response
            // together.
            database.deleteMissing(users.map { UserMapper.toEntity(it) })
            syncDao.upsertAll(users.flatMap { PropertyValueMapper.toEntities(it.properties, it.id) }) {
                syncDao.findTagsByIds(users.map(User::id), "USER")
            }
        }
    }

    fun updateUserImage(id: Long, image: String) {
        // Only the cached copy changes. The database and the profile store keep the old image.
        userCache.updateCached(id) { user -> user.copy(imageUrl = image) }
    }

    fun markUserActive(id: Long) {
        // Stamps the device's current time, not a time from the server.
        userCache.updateCached(id) { user -> user.copy(lastSeen = DateTime.now()) }
    }

    /**
     * Returns the cache's snapshot values as a new list, so later cache writes do not change a
     * list already returned.
     */
    fun getAllUsers(): List<User> = userCache.snapshot().values.toList()

    fun getCachedUser(id: Long): User? = userCache.get(id)

    fun observeUser(id: Long): Flow<User?> = userCache.observe(id)

    /** Cache-first: fetch from backend only when the user isn't cached. */
    suspend fun fetchUserOrLoad(id: Long): LoadResult<User> = userCache.getOrLoad(id) {
        // Sends a one-id request. If the server answers with an empty list, createDefaultUser(id)
        // fills in, so a Success still carries a user. A blank message becomes null. For Failure
        // and Loading, a placeholder is used only when data is non-null but empty.
        when (val res = byIds(listOf(id))) {
            is LoadResult.Success -> LoadResult.Success(
                res.payload.firstOrNull() ?: createDefaultUser(id),
                res.code,
                res.message?.takeIf { it.isNotBlank() },
            )
            is LoadResult.Failure -> LoadResult.Failure(
                res.error,
                res.data?.let { it.firstOrNull() ?: createDefaultUser(id) },
                res.apiErrors,
                res.code,
                res.message?.takeIf { it.isNotBlank() },
            )
            is LoadResult.Loading -> LoadResult.Loading(
                res.data?.let { it.firstOrNull() ?: createDefaultUser(id) },
            )
        }
    }

    /** The cached user, else the one loaded from the server; null when the load fails. */
    suspend fun getUser(id: Long): User? = fetchUserOrLoad(id).data

    fun getCachedUsers(ids: List<Long>): List<User> =
        userCache.getAll(ids).values.toList()

    suspend fun fetchByIdsOrLoad(ids: List<Long>): LoadResult<List<User>> =
        userCache.loadAllResult(ids) { byIds(ids) }

    /**
     * Searches only cached users and never the server. It returns the first match, or null.
     */
    fun findByNickname(nickname: String): User? = getAllUsers().find { it.nickname == nickname }

    /**
     * Reads the profile store's current value and makes no network call.
     */
    suspend fun refreshUsers(): User = userStore.readCurrent()

    fun observeUsers(): Flow<User> = userStore.data

    /**
     * Builds the placeholder for a user whose real data hasn't loaded yet.
     */
    fun createDefaultUser(id: Long): User {
        // The same default string serves as both displayName and name.
        val name = context.getString(R.string.default_user_name)
        return User(
            id = id,
            displayName = name,
            name = name,
            avatarLetters = context.getString(R.string.default_user_avatar_letters),
        )
    }

    /**
     * Builds a user for a message sender. Messages of the INTEGRATED kind get their own name and
     * initials, and every other kind gets the defaults.
     */
    fun userFromMessage(message: Message): User {
        val name = context.getString(
            when (message.kind) {
                MessageKind.INTEGRATED -> R.string.integrated_user_name
                else -> R.string.default_user_name
            }
        )
        val initials = context.getString(
            when (message.kind) {
                MessageKind.INTEGRATED -> R.string.integrated_user_avatar_letters
                else -> R.string.default_user_avatar_letters
            }
        )
        return User(
            id = message.userId,
            displayName = name,
            name = name,
            avatarLetters = initials,
        )
    }

    /** Call: panel/employees/{id}. */
    suspend fun editById(id: Long, body: UserRequestBody): LoadResult<User> = suspendRequest({
        val response = apiClient.put("panel/employees/$id") {
            setBody(UserRequest(body))
        }
        // A non-2xx status is thrown here so that suspendRequest reports a failure. Because of
        // that, onSuccess, and with it saveUser, runs only for successful responses.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // Unwraps the envelope, so only its data field reaches the caller and onSuccess.
        response.body<DataEnvelope<User>>().data
    }) {
        onSuccess { saveUser(it.payload) }
    }

    /** Call: panel/employees. */
    suspend fun employees(limit: Int): LoadResult<List<User>> = suspendRequest({
        val response = apiClient.get("panel/employees") {
            // The caller's limit goes straight into the query string.
            parameter("limit", limit)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<User>>>().data
    }) {
        onSuccess { saveUsers(it.payload) }
    }

    /** Call: preview/employees. */
    suspend fun employeesPreview(
        afterId: Long?,
        query: String?,
        limit: Int,
    ): LoadResult<List<AssignedUser>> = suspendRequest({
        // No onSuccess is attached here, so preview results are neither cached nor stored.
        val response = apiClient.get("preview/employees") {
            parameter("limit", limit)
            // Ktor's parameter skips null values, so a null afterId or query leaves that key out
            // of the URL.
            parameter("after_id", afterId)
            parameter("q", query)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<AssignedUser>>>().data
    })

    /**
     * Cache-first reactive observation.
     * Emits whatever real users are cached immediately, then fetches the missing part and emits again.
     */
    fun byIdsFlow(ids: List<Long>, showLoader: Boolean = true): Flow<List<User>> = flow {
        // Only users marked isReal count as cached. Placeholders stay missing and are fetched
        // again. For example, with ids [1,2,3], where 1 is real, 2 is a placeholder and 3 is
        // absent, this emits [user1] and fetches [2,3].
        val cached = userCache.getAll(ids).filterValues { it.isReal }
        if (cached.isNotEmpty()) emit(cached.map { it.value })
        // The list minus the key set keeps the caller's order of the ids that remain.
        val missing = ids - cached.keys
        if (missing.isEmpty()) return@flow
        // Show loading placeholders for all missing ids while the network request is in flight
        if (showLoader) emit(missing.map { User(id = it) })
        val result = byIds(missing)
        // The last emission holds only the fetched users. When the request fails with no data, an
        // empty list is emitted instead of an error.
        emit(result.data ?: emptyList())
    }

    /** Call: friends?ids[]=. */
    suspend fun byIds(ids: List<Long>): LoadResult<List<User>> = suspendRequest({
        // The same path as friends(); the requests differ only in their query parameters.
        val response = apiClient.get("friends") {
            // The ids go under the "ids[]" key through addCollectionToRequest.
            addCollectionToRequest("ids[]", ids)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<User>>>().data
    }) {
        onSuccess { saveUsers(it.payload) }
    }

    /** Call: group_tags/{tagId}/users. */
    suspend fun byTagId(tagId: Long, per: Int, userId: Long?): LoadResult<List<User>> = suspendRequest({
        val response = apiClient.get("group_tags/$tagId/users") {
            parameter("per", per)
            // A null userId is left out of the query, so the request then carries only tagId and
            // per.
            parameter("user_id", userId)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<User>>>().data
    }) {
        onSuccess { saveUsers(it.payload) }
    }

    /** Call: friends. */
    suspend fun friends(cursor: Long?, query: String?, limit: Int): LoadResult<List<User>> = suspendRequest({
        val response = apiClient.get("friends") {
            parameter("limit", limit)
            // cursor and query are nullable and are left out when null, so the first page is
            // requested without a cursor.
            parameter("cursor", cursor)
            parameter("query", query)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<User>>>().data
    }) {
        onSuccess { saveUsers(it.payload) }
    }

    /**
     * The signed-in user as the server has it now; null when it cannot be loaded.
     */
    suspend fun fetchCurrentUser(): User? = byIds(listOf(session.tokenId())).data?.firstOrNull()
}
