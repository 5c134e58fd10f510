/*
 * Saves the single tag from a successful create response through the repository, under the tag
 * property id given at construction.
 */
package app.repository2

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult

internal class CreateTagLambda(
    private val repository: CustomTagRepository,
    private val tagPropertyId: TagPropertyId,
) {

    suspend operator fun invoke(response: LoadResult.Success<Tag>) {
        repository.saveTag(tag = response.payload, tagPropertyId = tagPropertyId)
    }
}
