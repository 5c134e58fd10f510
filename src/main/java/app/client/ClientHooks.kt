/*
 * Declares five event definitions: two carry a request builder, two a response, and one a
 * FailedResponse.
 */
package app.client

import io.ktor.events.EventDefinition
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

val requestHooks = EventDefinition<HttpRequestBuilder>()
val sendHooks = EventDefinition<HttpRequestBuilder>()
val responseHooks = EventDefinition<HttpResponse>()
val failureHooks = EventDefinition<FailedResponse>()
val responseReceiveHooks = EventDefinition<HttpResponse>()
