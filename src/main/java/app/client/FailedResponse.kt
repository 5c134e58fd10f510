/*
 * Pairs a response with the throwable that caused its failure, keeping both private.
 */
package app.client

import io.ktor.client.statement.HttpResponse

class FailedResponse(private val response: HttpResponse, private val cause: Throwable)
