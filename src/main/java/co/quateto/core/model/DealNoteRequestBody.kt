/*
 * Serializable payload holding an optional note text, null when omitted.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class DealNoteRequestBody(
  @JvmField val content: String? = null,
)
