/*
 * On a successful delete, ignores the Unit payload and calls the tag DAO's updateSetting with the
 * tag id and the property id's string form.
 */
package app.repository2

import com.belbero.model.tag.TagPropertyId
import com.belbero.networking.LoadResult

internal class DeleteTagLambda(
    private val repository: CustomTagRepository,
    private val tagId: Long,
    private val tagPropertyId: TagPropertyId,
) {

    suspend operator fun invoke(response: LoadResult.Success<Unit>) {
        repository.tagDao.updateSetting(
            tagId,
            tagPropertyId.toString(),
        )
    }
}
