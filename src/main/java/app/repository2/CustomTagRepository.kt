/*
 * Wraps a tag HTTP API for one property at a time, keyed by TagPropertyId, and keeps an in-memory
 * cache (tagStore) and a local table (tagDao) in step with successful responses. Each network
 * method runs a Ktor request inside suspendRequest, throws on a non-success status, unwraps the
 * DataEnvelope, and registers a success block that writes to the cache, the database, or both.
 * tagsFromProperties groups ids by property and loads each group concurrently through tagsByIds.
 * fetchTagById reads the database first and uses the network only on a miss. editTags does not
 * touch tag storage: it forwards the chosen ids to the repository that owns the entity.
 */
package app.repository2

import app.cache.flow.getAndLoadMissing
import app.chat2.ChatRepository
import app.chats.converter.DatabaseTransactions
import app.db.dao.SettingDao
import app.mapper.TagMapper
import app.organization.OrganizationRepository
import app.tasks.TaskRepository
import app.user.UserRepository
import cache.LongKeyCache
import client.repository.ClientRepository
import co.quateto.core.model.ClientRequest
import co.quateto.core.model.DealRequest
import co.quateto.core.model.DealRequestBody
import co.quateto.core.model.OrganizationRequest
import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.TagRequest
import co.quateto.core.model.products.ProductRequest
import co.quateto.core.model.request.TaskRequest
import co.quateto.core.model.request.UserRequestBody
import com.belbero.model.DataEnvelope
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import com.belbero.networking.map
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.TypeQualifier

/**
 * Every dependency is a Koin inject delegate, so each is resolved lazily on first access, not when
 * the repository is constructed.
 */
internal class CustomTagRepository : KoinComponent {

    /**
     * Every request path starts with custom_properties/$id, so the string form of the
     * TagPropertyId is part of the URL.
     */
    internal val httpClient: HttpClient by inject()

    // InMemory cache
    internal val tagStore: LongKeyCache<Tag> by inject(TypeQualifier(Tag::class))

    // database
    internal val tagDao: SettingDao by inject()
    /**
     * Wraps the database writes in the success blocks and in saveTags and saveTag. The read in
     * fetchTagById and the write in deleteTag run without it.
     */
    private val transactionRunner: DatabaseTransactions by inject()

    // Related repositories
    private val clientApi: ClientRepository by inject()
    /**
     * These repositories are used only by editTags, one for each EntityType branch.
     */
    private val userApi: UserRepository by inject()
    private val organizationApi: OrganizationRepository by inject()
    private val dealApi: ChatRepository by inject()
    private val taskApi: TaskRepository by inject()
    private val productApi: ProductRepository by inject()

    /**
     * Multiple tags by ids
     */
    suspend fun tagsByIds(
        id: TagPropertyId,
        ids: List<Long>
    ): LoadResult<List<Tag>> {
        // Only the ids that getAndLoadMissing passes as missing reach the request, each as a
        // repeated parameter. For example, missing [1, 3] gives ids[]=1&ids[]=3.
        return tagStore.getAndLoadMissing(ids) { missing ->
            suspendRequest(
                {
                    // allTags, doesTagExist and tagsByExcludedIds use this same endpoint and
                    // differ only in their query parameters.
                    val response = httpClient.get("custom_properties/$id/custom_tags") {
                        url.parameters.apply {
                            missing.forEach { append("ids[]", it.toString()) }
                        }
                    }
                    // Nothing here catches this exception. The code relies on suspendRequest to
                    // turn it into the returned result.
                    if (!response.status.isSuccess()) {
                        throw ResponseException(response, response.request.url.toString())
                    }
                    // Only the data field of the envelope is returned; the rest of the wrapper is
                    // discarded.
                    response.body<DataEnvelope<List<Tag>>>().data
                },
                {
                    // Runs only after a successful load. The mapped entities go through
                    // deleteMissing inside one transaction, then the tags fill tagStore.
                    setOnSuccessBlock {
                        transactionRunner.runInTransaction {
                            tagDao.deleteMissing(TagMapper.toEntities(it.payload, id))
                        }
                        // associateBy keeps the last tag for a repeated id, so a duplicate id in
                        // the payload leaves one cache entry.
                        tagStore.putAll(it.payload.associateBy { tag -> tag.id })
                    }
                },
            )
        }
    }

    /**
     * Tag from properties
     */
    suspend fun tagsFromProperties(
        properties: List<PropertyValue>
    ): List<Tag> {
        // Only MultiSelect values with at least one selected id pass. All other property value
        // kinds are ignored. The sequence is lazy and is consumed once by the loop below.
        val ids = properties
            .asSequence()
            .filterIsInstance<PropertyValue.MultiSelect>()
            .filter { it.value.any() }
        val grouped = mutableMapOf<TagPropertyId, MutableList<Long>>()
        for (id in ids) {
            // Every LIST_TAGS field collapses into the single ListTags key, whatever its id. Other
            // fields are keyed by Custom(id), so values that share an id merge. For example,
            // LIST_TAGS [1,2] plus custom 7 [3] gives {ListTags: [1,2], Custom(7): [3]}.
            val type = if (id.field == PropertyType.LIST_TAGS) TagPropertyId.ListTags else TagPropertyId.Custom(id.id)
            val collection = grouped.getOrPut(type) { mutableListOf() }
            // Ids are appended as they come, so an id that appears in two values is requested
            // twice.
            collection.addAll(id.value)
        }

        // Returns without any network call when no MultiSelect carried ids.
        if (grouped.isEmpty() || grouped.values.all { it.isEmpty() }) return emptyList()

        // Starts one async load per group, and they run concurrently. A thrown exception cancels
        // the other loads. A group whose LoadResult has no data contributes nothing to the
        // flattened list, so a failure is silently dropped. Results keep the insertion order of
        // the grouped map.
        return coroutineScope {
            val tasks = grouped.entries.map { (key, values) ->
                async {
                    tagsByIds(key, values)
                }
            }
            tasks.awaitAll()
        }.flatMap { it.data ?: emptyList() }

    }

    /**
     * All tags related to property
     */
    suspend fun allTags(id: TagPropertyId): LoadResult<List<Tag>> {
        // Unlike tagsByIds, this load fills only the database and leaves tagStore untouched.
        return suspendRequest(
            {
                val response = httpClient.get("custom_properties/$id/custom_tags") {
                    // The list is capped at 300 tags per call, and the request asks for
                    // show_order=false.
                    url.parameters.append("limit", "300")
                    parameter("show_order", false)
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<List<Tag>>>().data
            },
            {
                setOnSuccessBlock {
                    transactionRunner.runInTransaction {
                        tagDao.deleteMissing(TagMapper.toEntities(it.payload, id))
                    }
                }
            },
        )
    }

    /**
     * Edit items
     */
    suspend fun editTags(
        property: Property,
        ids: List<Long>,
        id: Long
    ): LoadResult<Unit> {
        // Each branch sends one PropertyRequest whose value is the whole ids list. Only the CLIENT
        // and USER branches also send property.field. Any other entity type returns a Failure
        // carrying IllegalArgumentException without making a request. Each branch returns its own
        // payload type, so the result is mapped to Unit.
        return when (property.entityType) {
            EntityType.ORGANIZATION -> {
                val data = OrganizationRequest.create(
                    properties = listOf(PropertyRequest(id = property.id, value = ids))
                )
                organizationApi.editById(
                    id = id,
                    organization = data
                )
            }

            EntityType.CLIENT -> {
                val data = ClientRequest.create(
                    properties = listOf(PropertyRequest(id = property.id, field = property.field, value = ids))
                )
                clientApi.editClient(
                    clientId = id,
                    clientRequest = data
                )
            }

            EntityType.DEAL -> {
                val data = DealRequest(
                    deal = DealRequestBody(
                        properties = listOf(PropertyRequest(id = property.id, value = ids))
                    )
                )
                dealApi.editDeal(
                    id = id,
                    request = data
                )
            }

            EntityType.TASK -> {
                val data = TaskRequest(properties = listOf(PropertyRequest(id = property.id, value = ids)))
                taskApi.updateTask(
                    id = id,
                    request = data
                )
            }

            EntityType.USER -> {
                val data = UserRequestBody(
                    properties = listOf(PropertyRequest(id = property.id, field = property.field, value = ids))
                )
                userApi.editById(
                    id = id,
                    body = data
                )
            }

            // Both product kinds go to productApi, with the entity id passed as typedId.
            EntityType.CUSTOMERPRODUCT, EntityType.CUSTOMERSERVICE -> {
                val data = ProductRequest.create(
                    properties = listOf(PropertyRequest(id = property.id, value = ids))
                )
                productApi.editById(
                    typedId = id,
                    productRequest = data
                )
            }

            else -> LoadResult.Failure<Unit>(
                error = IllegalArgumentException("Неизвестный Entity type")
            )
        }.map { }
    }

    /**
     * Create tag related to property
     */
    suspend fun createTag(
        id: TagPropertyId,
        payload: TagRequest
    ): LoadResult<Tag> = suspendRequest(
        {
            // The TagRequest is sent as the POST body. The server's response, not the payload,
            // supplies the tag that is stored.
            val response = httpClient.post("custom_properties/$id/custom_tags") {
                setBody(payload)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<Tag>>().data
        },
        {
            // The created tag is cached under its server-assigned id first, then inserted into the
            // database together with its property.
            setOnSuccessBlock { tag ->
                tagStore.put(tag.payload.id, tag.payload)
                transactionRunner.runInTransaction {
                    tagDao.insertIfAbsent(TagMapper.toEntityWithProperty(tag.payload, id))
                }
            }
        },
    )

    /**
     * Edit tag related to property
     */
    suspend fun editTag(
        id: TagPropertyId,
        tagId: Long,
        payload: TagRequest
    ): LoadResult<Tag> = suspendRequest(
        {
            val response = httpClient.put("custom_properties/$id/custom_tags/$tagId") {
                setBody(payload)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<Tag>>().data
        },
        {
            // Same storage steps as createTag. The cache entry is overwritten by put, while the
            // database row goes through insertIfAbsent.
            setOnSuccessBlock { tag ->
                tagStore.put(tag.payload.id, tag.payload)
                transactionRunner.runInTransaction {
                    tagDao.insertIfAbsent(TagMapper.toEntityWithProperty(tag.payload, id))
                }
            }
        },
    )

    /**
     * Delete tag related to property
     */
    suspend fun deleteTag(
        id: TagPropertyId,
        tagId: Long
    ): LoadResult<Unit> = suspendRequest(
        {
            // A bodyless DELETE. Success yields Unit, because the response body is never read.
            val response = httpClient.delete("custom_properties/$id/custom_tags/$tagId")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            Unit
        },
        {
            // On success, drop the tag from memory and from the database row keyed by tagId and
            // this property. The blocking delete must run outside a suspending transaction.
            setOnSuccessBlock {
                delay(500)
                tagStore.remove(tagId)
                // Unlike the other writes, this database step runs outside runInTransaction. It
                // passes the property's string form, the same key shape that fetchTagById looks
                // up.
                tagDao.updateSetting(tagId, id.toString())
            }
        },
    )

    /**
     * Check if tag exists in API with query
     */
    suspend fun doesTagExist(id: TagPropertyId, ids: List<Long>, query: String): LoadResult<Boolean> {
        // The result is true only when a returned tag's name equals the query ignoring case. For
        // example, query "vip" matches "VIP" but not "VIP client".
        return suspendRequest(
            {
                val response = httpClient.get("custom_properties/$id/custom_tags") {
                    url.parameters.apply {
                        ids.forEach { append("ids[]", it.toString()) }
                        append("query", query)
                        // The limit equals the number of ids, so with an empty ids list the
                        // request sends limit=0.
                        append("limit", ids.size.toString())
                    }
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<List<Tag>>>().data
            },
            {
                setOnSuccessBlock {
                    transactionRunner.runInTransaction {
                        tagDao.deleteMissing(TagMapper.toEntities(it.payload, id))
                    }
                }
            },
        ).map { items ->
            items.any { item -> item.name.equals(query, ignoreCase = true) }
        }
    }

    /**
     * Tag by ExcludedIds
     */
    suspend fun tagsByExcludedIds(
        cursor: Long?,
        id: TagPropertyId,
        ids: List<Long>,
        query: String?,
        limit: Int
    ): LoadResult<List<Tag>> {
        return suspendRequest(
            {
                val response = httpClient.get("custom_properties/$id/custom_tags") {
                    url.parameters.apply {
                        // Every id is sent as a repeated excluded_ids[] parameter. cursor and
                        // query are added only when non-null, while limit is always sent, so
                        // callers page by passing back a cursor.
                        ids.forEach { append("excluded_ids[]", it.toString()) }
                        if (cursor != null) {
                            append("cursor", cursor.toString())
                        }
                        if (query != null) {
                            append("query", query)
                        }
                        append("limit", limit.toString())
                    }
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<List<Tag>>>().data
            },
            {
                // Like allTags, each loaded page fills only the database, not tagStore.
                setOnSuccessBlock { payload ->
                    transactionRunner.runInTransaction {
                        tagDao.deleteMissing(TagMapper.toEntities(payload.payload, id))
                    }
                }
            },
        )
    }

    /**
     * Save a set of tags in the local database
     */
    suspend fun saveTags(
        tags: List<Tag>,
        tagPropertyId: TagPropertyId
    ) {
        // Applies the same database step as the load success blocks, without a network call or a
        // cache update.
        transactionRunner.runInTransaction {
            tagDao.deleteMissing(TagMapper.toEntities(tags, tagPropertyId))
        }
    }

    /**
     * Save a tag in the local database
     */
    suspend fun saveTag(
        tag: Tag,
        tagPropertyId: TagPropertyId
    ) {
        // Applies the same database insert as createTag and editTag, but leaves tagStore
        // unchanged.
        transactionRunner.runInTransaction {
            tagDao.insertIfAbsent(TagMapper.toEntityWithProperty(tag, tagPropertyId))
        }
    }

    /**
     * Tag from the local database, otherwise loaded from the API
     */
    suspend fun fetchTagById(id: TagPropertyId, tagId: Long): LoadResult<Tag> {
        // Looks the row up by tagId plus the property's string form, the same pair that deleteTag
        // passes to updateSetting.
        val model = when (val entity = tagDao.findSetting(tagId, id.toString())) {
            null -> null
            else -> TagMapper.toModel(entity)
        }

        // A database hit returns at once, with no network call, and tagStore is never consulted.
        model?.let {
            return LoadResult.Success(payload = it)
        }

        // The network fallback registers no success block, so a tag fetched here is stored neither
        // in the database nor in the cache.
        return suspendRequest(
            {
                val response = httpClient.get("custom_properties/$id/custom_tags/$tagId")
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<Tag>>().data
            },
        )
    }

}
