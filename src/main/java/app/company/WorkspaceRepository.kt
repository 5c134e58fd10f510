package app.company

import app.repository2.CustomTagRepository
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId

/**
 * The workspace's tags: the same thing as [CustomTagRepository].
 */
internal typealias WorkspaceRepository = CustomTagRepository

/**
 * All group tags of the workspace; a failed load gives none.
 */
internal suspend fun CustomTagRepository.groupTags(): List<Tag> = allTags(TagPropertyId.GroupTags).data ?: emptyList()
