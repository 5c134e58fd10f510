/*
 * Saves the tag list from a successful load into the repository under the tag property id given at
 * construction, so it can be handed over as a success callback.
 */
package app.repository2

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult

internal class TagsByExcludedIdsLambda(
    private val repository: CustomTagRepository,
    private val tagPropertyId: TagPropertyId,
) {

    suspend operator fun invoke(response: LoadResult.Success<List<Tag>>) {
        repository.saveTags(
            tags = response.payload,
            tagPropertyId = tagPropertyId,
        )
    }
}
