/*
 * Loads tags for several tag properties at once by starting one async child per map entry in the
 * caller's scope, then waiting for every result.
 */
package app.repository2

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class TagsFromPropertiesLambda(
    private val properties: Map<TagPropertyId, List<Long>>,
    private val repository: CustomTagRepository,
) {

    suspend operator fun invoke(scope: CoroutineScope): List<LoadResult<List<Tag>>> {
        val deferred = properties
            .map { entry ->
                scope.async {
                    TagsFromPropertyLambda(repository, entry)(this)
                }
            }
        // Results follow the map's iteration order, an empty map gives an empty list, and a failed
        // child makes awaitAll throw.
        return deferred.awaitAll()
    }
}
