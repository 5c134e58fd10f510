package app.client

import app.hooks.Hook
import app.request.ClientRequest
import app.response.ClientResponse

/**
 * Top-level, so each hook is one instance shared across the process.
 */
val requestHooks = Hook<ClientRequest>()
val sendHooks = Hook<ClientRequest>()
val responseHooks = Hook<ClientResponse>()
val failureHooks = Hook<FailedResponse>()
val responseReceiveHooks = Hook<ClientResponse>()
