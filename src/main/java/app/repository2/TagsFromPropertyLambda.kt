/*
 * Loads the tags of one property entry by passing its key as the property id and its value as the
 * id list to the repository's tagsByIds.
 */
package app.repository2

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CoroutineScope

internal class TagsFromPropertyLambda(
    private val repository: CustomTagRepository,
    private val entry: Map.Entry<TagPropertyId, List<Long>>,
) {

    suspend operator fun invoke(scope: CoroutineScope): LoadResult<List<Tag>> =
        repository.tagsByIds(
            id = entry.key,
            ids = entry.value,
        )
}
