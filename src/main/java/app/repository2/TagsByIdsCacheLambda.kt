/*
 * Handles a successful tag-list load by writing it to two places.
 */
package app.repository2

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult

internal class TagsByIdsCacheLambda(
    private val repository: CustomTagRepository,
    private val tagPropertyId: TagPropertyId,
) {

    suspend operator fun invoke(source: LoadResult.Success<List<Tag>>) {
        val tags = source.payload
        // The tags are persisted through saveTags before they are placed in the in-memory tag
        // store.
        repository.saveTags(tags = tags, tagPropertyId = tagPropertyId)
        // associateBy keeps the last tag for a repeated id, so if two tags share id 5, the later
        // one is stored.
        repository.tagStore.putAll(tags.associateBy { it.id })
    }
}
