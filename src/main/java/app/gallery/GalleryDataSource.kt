package app.gallery

import app.chat2.MessageRepository
import co.quateto.gallery2.ImageItem
import co.quateto.gallery2.attach2
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.user.UserRepository
import com.belbero.model.DataEnvelope
import com.belbero.model.attachment.AttachWithText
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import org.koin.core.component.inject

/**
 * Incremental image gallery datasource for a chat's images.
 *
 * It keeps all loaded images sorted by id and merges newly loaded pages into them before rendering
 * the complete range again. Initial loading serves a cached target attachment immediately and fetches
 * its neighbors in both directions before continuing incrementally.
 *
 * @param parentJob coroutine job controlling datasource load operations.
 * @param chatId chat identifier whose images are queried.
 * @param imageId image that should be loaded inside the initial page.
 */
class GalleryDataSource(
    parentJob: Job,
    private val chatId: Long,
    private val imageId: Long,
) : ListDataSource<DecoratedItem<*>>(
    10, job = parentJob
) {

    /** Attachment metadata represented by the rendered gallery rows. */
    private val attachments = mutableListOf<AttachWithText>()

    /** HTTP client used for cursor-based image paging. */
    private val client: HttpClient by inject()

    /** Local cache consulted before the target page is loaded remotely. */
    private val repo: MessageRepository by inject()

    /** User repository used to enrich image rows with sender details. */
    private val userRepository: UserRepository by inject()

    /** Merges new attachments in, keeping existing ones on duplicate ids, sorted by id. */
    private fun mergePrepend(newAttachments: List<AttachWithText>) {
        // distinctBy keeps the first occurrence, so listing the existing attachments first makes
        // them win over reloaded copies with the same id.
        val merged = (attachments + newAttachments).distinctBy { it.attach.id }
            .sortedBy { it.attach.id }
        // The list is cleared and refilled in place because it is a val shared by every merge and
        // render.
        attachments.clear()
        attachments.addAll(merged)
    }

    /** Merges new attachments in, preferring them on duplicate ids, sorted by id. */
    private fun mergeAppend(newAttachments: List<AttachWithText>) {
        // New attachments come first here, so a reloaded copy replaces the stored one with the
        // same id.
        val merged = (newAttachments + attachments).distinctBy { it.attach.id }
            .sortedBy { it.attach.id }
        attachments.clear()
        attachments.addAll(merged)
    }

    /** Creates displayable image rows with sender details. */
    private suspend fun createRows(highlighted: Boolean): List<DecoratedItem<*>> {
        return attachments.map {
            ImageItem(
                attach = it,
                user = userRepository.getCachedUser(it.attach.userId),
                isHighlighted = highlighted,
            )
        }
    }

    /** Fetches one cursor-based server page in the requested direction; empty when the request fails. */
    private suspend fun load(imageId: Long?, order: String): List<AttachWithText> {
        return suspendRequest({
            val response = client.get("chats/$chatId/images") {
                url.parameters.apply {
                    // Page size reuses the datasource threshold.
                    append("per", threshold.toString())
                    append("direction", order)
                    if (imageId != null) {
                        append("image_id", imageId.toString())
                    }
                }
            }
            // A non-success status becomes an exception so requestResult reports failure and the
            // page comes back empty.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<AttachWithText>>>()
        }).data?.data ?: emptyList()
    }

    /** Publishes the operation that turns the current items into rows built from the attachments. */
    private suspend fun ListDataSource.ItemScope<DecoratedItem<*>>.render(highlight: Boolean = false) {
        val rows = createRows(highlight)
        val mutation = when {
            // Order matters: an empty list is filled by insertion, identical rows publish nothing,
            // no rows clears, anything else replaces the whole current range.
            items.isEmpty() -> Operation.insert(rows, 0)
            items == rows -> Operation.empty()
            rows.isEmpty() -> Operation.clear()
            else -> Operation.replace(rows, items.first(), items.size)
        }
        append(mutation)
    }

    /**
     * Loads the page in "desc" direction from the first item and merges it into the attachments.
     */
    override fun loadPrevious() = loadOperation(createLockForwardContext()) {
        // A null id sends no image_id, so the server chooses the starting point.
        val imageId = (items.first() as? ImageItem)?.attach2?.attach?.id
        mergeAppend(load(imageId, "desc"))
        render()
    }

    /**
     * Loads the page in "asc" direction from the last item and merges it into the attachments.
     */
    override fun loadNext() = loadOperation(createLockBackwardContext()) {
        val imageId = (items.last() as? ImageItem)?.attach2?.attach?.id
        mergePrepend(load(imageId, "asc"))
        render()
    }

    /**
     * Loads the first page around the target image, rendering it highlighted before loading both directions.
     */
    override fun loadItems() = loadOperation(createLockAllContext()) {
        // On a cache hit only the target is shown first; otherwise the first page comes from
        // loading ascending from the target.
        repo.findAttachWithText(imageId)?.let { attachments.add(0, it) } ?: mergePrepend(load(
            imageId, "asc"
        ))
        // The target is shown highlighted before the neighbor requests, so it appears without
        // waiting for them.
        render(true)
        mergeAppend(load(imageId, "desc"))
        mergePrepend(load(imageId, "asc"))
        // Re-rendering without highlight replaces the highlighted rows once both directions are
        // merged.
        render()
    }
}
