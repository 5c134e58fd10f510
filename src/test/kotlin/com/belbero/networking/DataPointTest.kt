/*
 * Checks how buildDataPoint and suspendRequest turn HTTP answers into LoadResult, with Ktor's
 * MockEngine serving canned answers in place of a network. Each client built by client() serves
 * its answers in order and counts requests in the shared `calls` field. A test resets that field
 * before building a second client, so the counts it asserts cover only that client.
 */
package com.belbero.networking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import serialization.JsonConfig

/** How a request's answer becomes a [LoadResult]: success, the server's field errors, and retries. */
@RunWith(RobolectricTestRunner::class)
class DataPointTest {

    /** App starts Koin for each test; the next test's App needs it stopped. */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()


    @Serializable
    data class Item(val id: Long, val name: String)

    /**
     * JUnit makes a fresh instance for each test, so this starts at 0 in every test; within a test
     * it is reset by hand.
     */
    private var calls = 0

    /** A client as the app builds it (non-2xx throws, kotlinx JSON), answered by [answers] in turn. */
    private fun client(vararg answers: Pair<HttpStatusCode, String>) = HttpClient(MockEngine {
        // The nth request gets the nth answer, and the last answer repeats after that: with (500,
        // 200), calls 0, 1 and 2 get 500, 200 and 200.
        val (status, body) = answers[minOf(calls++, answers.size - 1)]
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))
    }) {
        expectSuccess = true
        install(ContentNegotiation) { json(JsonConfig.createJson()) }
    }

    /**
     * trimMargin removes the `|` margin, leaving one error whose key, code, message and payload
     * are each asserted below.
     */
    private val errorBody = """{"errors":[{"key":"user.email","value":"a@b","message":"Email is taken",
        |"code":"taken","payload":{"user_id":7}}]}""".trimMargin()

    @Test
    fun dataPointTurnsBodiesIntoResults() = runBlocking {
        val ok = buildDataPoint<Long, Item>(client(HttpStatusCode.OK to """{"id":1,"name":"Deal"}""")) {
            loader = { id, http -> http.get("items/$id").body() }
        }.asResult(1)
        // A 200 with a matching body must become Success carrying the decoded Item.
        assertEquals(Item(1, "Deal"), (ok as LoadResult.Success).payload)

        calls = 0
        val failed = buildDataPoint<Long, Item>(client(HttpStatusCode.UnprocessableEntity to errorBody)) {
            loader = { id, http -> http.get("items/$id").body() }
        }.asResult(1)
        failed as LoadResult.Failure
        // The 422 status is kept on the Failure as its code.
        assertEquals(422, failed.code)
        val error = failed.apiErrors.single()
        assertEquals("user.email", error.field)
        assertEquals("taken", error.code)
        assertEquals("Email is taken", error.message)
        // The error's payload object comes back as its JSON text in details, and its key comes
        // back as field.
        assertEquals("""{"user_id":7}""", error.details)
    }

    @Test
    fun dataPointRetriesServerErrorsButNotClientErrors() = runBlocking {
        val retried = buildDataPoint<Long, Item>(
            client(HttpStatusCode.InternalServerError to "{}", HttpStatusCode.OK to """{"id":2,"name":"B"}""")
        ) {
            loader = { id, http -> http.get("items/$id").body() }
            useClientErrorDelay()
        }.asResult(2)
        // The 500 is retried and the queued 200 then gives Success, after exactly two requests.
        assertEquals(Item(2, "B"), (retried as LoadResult.Success).payload)
        assertEquals(2, calls)

        calls = 0
        val notRetried = buildDataPoint<Long, Item>(
            client(HttpStatusCode.NotFound to "{}", HttpStatusCode.OK to """{"id":2,"name":"B"}""")
        ) {
            loader = { id, http -> http.get("items/$id").body() }
            useClientErrorDelay()
        }.asResult(2)
        // The 404 is not retried: only one request is made, and the queued 200 is never served.
        assertEquals(404, (notRetried as LoadResult.Failure).code)
        assertEquals(1, calls)
    }

    @Test
    fun suspendRequestMapsErrorsAndRetriesAsWritten() = runBlocking {
        val http = client(HttpStatusCode.UnprocessableEntity to errorBody)
        // With no configuration block, suspendRequest still turns the 422 into a Failure with
        // parsed API errors.
        val failed = suspendRequest<Item>({ http.get("items/1").body() })
        assertTrue(failed is LoadResult.Failure)
        assertEquals("user.email", (failed as LoadResult.Failure).apiErrors.single().field)

        calls = 0
        val retrying = client(HttpStatusCode.BadGateway to "{}", HttpStatusCode.OK to """{"id":3,"name":"C"}""")
        var succeeded: Item? = null
        val result = suspendRequest<Item>({ retrying.get("items/3").body() }) {
            applyRetryPolicy()
            // onSuccess receives the Success result, so the captured payload must equal the
            // returned one.
            onSuccess { succeeded = it.payload }
        }
        assertEquals(Item(3, "C"), (result as LoadResult.Success).payload)
        assertEquals(Item(3, "C"), succeeded)
        // The 502 counts as retryable under applyRetryPolicy, which makes exactly two requests.
        assertEquals(2, calls)
    }
}
