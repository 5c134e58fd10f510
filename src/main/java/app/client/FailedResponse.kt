package app.client

import app.response.ClientResponse

/**
 * Holds a response and its throwable; neither is exposed outside.
 */
class FailedResponse(private val response: ClientResponse, private val cause: Throwable)
