/*
 * Holds a serializable snippet record: a numeric id, a title and text content.
 */
package com.belbero.model.inbox

import kotlinx.serialization.Serializable

@Serializable
data class Snippet(val id: Long, val title: String, val content: String)
