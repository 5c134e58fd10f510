package app.repository2

import cache.LongKeyCache
import client.repository.ClientRepository
import com.belbero.model.DataEnvelope
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CustomTagRepository(
    customTagCache: LongKeyCache<Tag>,
    private val client: ClientRepository
) : SimpleLookupRepository<Tag> by AbstractSimpleLookupRepository<Tag>(customTagCache, StringIdProvider), KoinComponent {

    private val httpClient: HttpClient by inject()

    suspend fun allByPropertyId(tagPropertyId: TagPropertyId): List<Tag> {
        // This key must stay identical to the one saveTag writes, so saved tags land in the same
        // cached list entry.
        return loadValues("list_$tagPropertyId") {
            val authService = client.authService
            authService.get("custom_properties/$tagPropertyId/custom_tags") {
                parameter("show_order", false)
            }.handle<DataEnvelope<List<Tag>>, List<Tag>> {
                it.data
            }
        }
    }

    suspend fun fetchTagById(tagPropertyId: TagPropertyId, id: Long): Tag {
        return loadValue(id) {
            val response = httpClient.get("custom_properties/$tagPropertyId/custom_tags") {
                // The id goes in as a list filter, so the reply is a list envelope rather than a
                // single tag.
                parameter("ids[]", id.toString())
            }
            // Status is checked here because this call skips handle, so a non-success response
            // never reaches body decoding.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            // first() throws NoSuchElementException if the envelope holds an empty list, such as
            // when no tag has this id.
            response.body<DataEnvelope<List<Tag>>>().data.first()
        }
    }

    suspend fun saveTag(tag: Tag, tagProperty: TagPropertyId) {
        saveValue(tag) { values ->
            val key = "list_$tagProperty"
            // Writes the server's returned tag into the cache only after the request succeeds.
            values.saveValuesOverwrite(key, listOf(tag))
        }
    }

    fun editTag(tagPropertyId: TagPropertyId, id: TaskId): Deferred<LoadResult<Tag>> {
        return db.queries().updateTag { requestGroup, rq ->
            requestGroup.patch("custom_properties/$tagPropertyId/custom_tags/$id") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(rq.save()))
            }.handle<DataEnvelope<Tag>, Tag> {
                it.data
            }
        }.observeOn(Dispatchers.Client).onSuccess(
            handler = { saveTag(it.payload, tagPropertyId) }
        )
    }

    fun createTagRequest(tagPropertyId: TagPropertyId, language: LanguageId): Deferred<LoadResult<Tag>> {
        return db.queries().createTag(language) {
            addProperty(ST.tagPropertyIdKey.descriptor, tagPropertyId)
        }.run { (rgrp, rq) ->
            rgrp.post("custom_properties/$tagPropertyId/custom_tags") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(rq.save()))
            }.handle {
                it.data
            }
        }.observeOn(Dispatchers.Client).onSuccess(
            handler = { saveTag(it.payload, tagPropertyId) }
        )
    }

    fun deleteTagRequest(tagPropertyId: TagPropertyId, tagId: TagId): Deferred<LoadResult<Unit>> {
        return db.queries().deleteTag(tagId) {
            delete("custom_properties/$tagPropertyId/custom_tags/$tagId")
        }.map {
            delay(500)
            it
        }.observeOn(Dispatchers.Client).onSuccess {
            // The cache entry is dropped only after the delete succeeds; a failed delete leaves it
            // cached.
            removeValue(tagId)
        }
    }

}
