package app.client

import io.ktor.events.EventDefinition as Hook
import io.ktor.client.request.HttpRequestBuilder as ClientRequest
import io.ktor.client.statement.HttpResponse as ClientResponse

/**
 * Top-level, so each hook is one instance shared across the process.
 */
val requestHooks = Hook<ClientRequest>()
val sendHooks = Hook<ClientRequest>()
val responseHooks = Hook<ClientResponse>()
val failureHooks = Hook<FailedResponse>()
val responseReceiveHooks = Hook<ClientResponse>()
