/*
 * Sets up a tag-list request so that it uses the shared retry policy and, on success, runs a
 * TagsByIdsCacheLambda for this repository and property id.
 */
package app.repository2

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.DataRequestBuilder
import com.belbero.networking.applyRetryPolicy

internal class TagsByIdsRequestBuilder(
    private val repository: CustomTagRepository,
    private val tagPropertyId: TagPropertyId,
) {

    fun configure(requestBuilder: DataRequestBuilder<List<Tag>>) {
        requestBuilder.applyRetryPolicy()
        // Each configured request gets its own callback instance, bound by constructor to the same
        // repository and property id.
        requestBuilder.setOnSuccessBlock(
            TagsByIdsCacheLambda(repository, tagPropertyId)::invoke
        )
    }
}
