/*
 * Request body that nests a NoteData under the JSON key note.
 */
package com.belbero.repository.note.model

import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class NoteRequest(
    val note: NoteData
) {

    companion object {
        /**
         * Builds only the inner NoteData; callers must still wrap it in a NoteRequest themselves.
         */
        fun createNoteData(content: String, oldUpdatedAt: DateTime): NoteData =
            NoteData(
                content = content,
                oldUpdatedAt = oldUpdatedAt
            )
    }
}
