/*
 * Owns the tag list data source for one property, created with the host's coroutine job.
 */
package app.tags.screen2

import app.navigation.TaggedCoroutineHost
import app.tags.repository.AllTagsDataSource
import com.belbero.model.tag.TagPropertyId

class TagsViewModel(
    private val propertyId: TagPropertyId
) : TaggedCoroutineHost() {

    val dataSource = AllTagsDataSource(propertyId, job)
}
