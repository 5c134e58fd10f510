/*
 * Builds a Headers value by applying the block to a fresh HeadersBuilder.
 */
package app.client

import io.ktor.http.HeadersBuilder

inline fun buildResponse(block: HeadersBuilder.() -> Unit) = HeadersBuilder().apply(block).build()
