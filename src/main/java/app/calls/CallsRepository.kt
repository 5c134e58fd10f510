/*
 * Fetches filtered call lists from the panel endpoint, caches them in the local database, and
 * answers spam, telephony-setup and virtual-phone requests. fetchCalls sends the filters through
 * the injected HttpClient and passes a successful list to saveCalls. saveCalls first requests
 * every participant user, then writes clients, call rows and call-participant pairs in one
 * transaction. fetchById reads back from that cache only.
 */
package app.calls

import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.SpamRequest
import co.quateto.core.model.VirtualPhone
import com.belbero.model.call.Call
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import app.chats.converter.DatabaseTransactions
import app.chats.entity.IdPair
import app.db.dao.BookmarkDao
import app.db.dao.ImageDao
import app.mapper.CallMapper
import app.parcel.checkSuccessful
import app.params.addNonBlankToRequest
import app.params.addNonNullToRequest
import app.config.AppFeatures
import app.user.UserRepository
import client.repository.ClientRepository
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CallsRepository : KoinComponent {

    private val apiService: ApiV3Service by inject()
    private val callDataSource: BookmarkDao by inject()
    private val participantDao: ImageDao by inject()
    private val transactionRunner: DatabaseTransactions by inject()
    private val contactRepository: ClientRepository by inject()
    private val httpClient: HttpClient by inject()
    private val userRepository: UserRepository by inject()
    suspend fun fetchCalls(
        limit: Int?,
        query: String?,
        callId: Long?,
        type: String?,
        virtualPhoneIds: String?,
        employeeIds: String?,
        dateFrom: DateTime?,
        dateTo: DateTime?
    ): LoadResult<List<Call>> {
        return suspendRequest(
            {
                val response = httpClient.get("panel/calls") {
                    addNonNullToRequest("limit", limit)
                    addNonBlankToRequest("query", query)
                    addNonNullToRequest("call_id", callId)
                    addNonBlankToRequest("type", type)
                    addNonBlankToRequest("virtual_phone_ids", virtualPhoneIds)
                    addNonBlankToRequest("employee_ids", employeeIds)
                    addNonNullToRequest("date_from", dateFrom)
                    addNonNullToRequest("date_to", dateTo)
                }
                // Non-2xx statuses are thrown as a ResponseException here, so the body is decoded
                // as a call list only for 2xx responses.
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<List<Call>>()
            }
        ) {
            // The fetched list is written to the cache inside this onSuccess block.
            onSuccess {
                saveCalls(it.payload)
            }
        }
    }

    suspend fun editSpamByNumber(number: String, spam: Boolean): LoadResult<Unit> {
        return suspendRequest<Unit> {
            // The flag picks the endpoint: true sends a SpamRequest wrapping the number, false
            // passes the number directly.
            if (spam) apiService.markSpamPhone(SpamRequest(number))
            else apiService.markNotSpamPhone(number).checkSuccessful()
        }
    }
    suspend fun fetchById(id: Long): Call? {
        // A missing cached row gives null; no network request is made.
        return callDataSource.findBookmark(id)?.let { CallMapper.toModel(it) }
    }

    suspend fun needsTelephonyConfiguration(): Boolean {
        // A 404 for the calls connector means telephony has not been set up yet
        return if (AppFeatures.hasCrm()) suspendRequest<Unit> { apiService.callsConnector() }
            .let { it is LoadResult.Failure && it.code == 404 }
        else false
    }

    suspend fun saveCall(call: Call) {
        // The participant users are requested before the transaction opens, for the same reason as
        // in saveCalls.
        userRepository.fetchByIdsOrLoad(call.participants)
        transactionRunner.runInTransaction {
            call.client?.let {
                contactRepository.save(it)
            }
            callDataSource.insert(CallMapper.toEntity(call))
            val pairs = call.participants.map { IdPair(call.id, it) }
            // Only this call's id is passed to deleteImages, so no other call's id is targeted.
            participantDao.replaceAll(pairs) {
                participantDao.deleteImages(listOf(call.id))
            }
        }
    }

    suspend fun saveCalls(calls: List<Call>) {
        // call_participants.user_id references users: the participants are stored first.
        userRepository.fetchByIdsOrLoad(calls.flatMap { it.participants }.distinct())
        transactionRunner.runInTransaction {
            contactRepository.saveAll(calls.mapNotNull { it.client })

            callDataSource.insertAll(CallMapper.toEntities(calls))
            participantDao.replaceAll(
                calls.flatMap { call ->
                    call.participants.map { IdPair(call.id, it) }
                }
            ) {
                // The ids of every call in the batch are passed together in one deleteImages call.
                participantDao.deleteImages(calls.map { it.id })
            }
        }
    }

    suspend fun updateSpam(number: String, hidden: Boolean) {
        // Only the local cache is changed, keyed by phone number rather than call id, and no API
        // request is sent.
        callDataSource.setBookmarkHidden(number, hidden)
    }

    suspend fun fetchVirtualPhones(): LoadResult<List<VirtualPhone>> {
        return suspendRequest {
            // Newest first: a phone with a later createdAt comes before an older one.
            apiService.getAllVirtualPhones().data.sortedByDescending { it.createdAt }
        }
    }
}
