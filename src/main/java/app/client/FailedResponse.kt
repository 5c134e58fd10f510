package app.client

import io.ktor.client.statement.HttpResponse as ClientResponse

/**
 * Holds a response and its throwable; neither is exposed outside.
 */
class FailedResponse(private val response: ClientResponse, private val cause: Throwable)
