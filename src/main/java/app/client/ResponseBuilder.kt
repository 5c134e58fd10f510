package app.client

import io.ktor.http.HeadersBuilder as ContentBuilder

/**
 * Inline, so the block may return from the calling function.
 */
inline fun buildResponse(block: ContentBuilder.() -> Unit) = ContentBuilder().apply(block).build()
