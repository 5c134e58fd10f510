/*
 * Note text plus its previous update time; as a Contextual field, DateTime needs a serializer
 * registered in the Json module.
 */
package com.belbero.repository.note.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class NoteData(
    val content: String,

    @Contextual
    val oldUpdatedAt: DateTime
)
