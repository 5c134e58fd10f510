/*
 * Holds a list of upload tasks in a state flow, lets the user pick several files through the
 * system chooser, and shows each task as a removable file view. The holder appends picked files as
 * new upload tasks and drops a task when its view's action fires. successfulUploadsFlow watches
 * the same state, starts uploads for tasks below 100 progress and passes the finished attaches to
 * a callback whenever their key list changes. rawValue reads the same state and returns only
 * attaches that already have a key.
 */
package app.attachment.field

import activity.findActivity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.launch
import androidx.core.view.forEach
import app.fields.R
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import co.quateto.core.model.request.AttachRequest
import co.quateto.core.model.request.toRequest
import co.quateto.core.ui.view.OutlineLayout
import com.belbero.files.FileAttachmentView
import com.belbero.model.attachment.Attach
import com.belbero.model.attachment.AttachType
import com.belbero.model.properties.Property
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import upload.UploadAttachTask
import upload.UploadRepository

/**
 * An editable attachments field that lets the user add multiple files and shows the selected files.
 */
class AttachmentsFieldItem(
    override val property: Property,
    private val initialAttachments: List<UploadAttachTask>,
    val enabled: Flow<Boolean>,
) : DecoratedItem<AttachmentsFieldItem.Holder>(), PropertyItem<List<Attach>>, KoinComponent {
    override val type: Int = R.id.attachments_field_item
    override val layoutRes: Int = R.layout.item_attachments_field

    override val inputChannel: Channel<List<Attach>> = Channel()

    /**
     * Shared by the holder and the upload flow; every edit assigns a new list, so both collectors
     * see each change.
     */
    private val attachmentsState = MutableStateFlow(initialAttachments)
    private val uploader by inject<UploadRepository>()

    /**
     * Created once per item, so every picker launch from this item registers under the same key
     * built by the contract's toString.
     */
    private val pickerContract by lazy { FilePickerContract() }

    override fun getViewHolder(v: View): Holder = Holder(v)

    /**
     * A task whose key is still blank is left out, so the result can be shorter than the visible
     * list.
     */
    override val rawValue: List<AttachRequest>
        // only return attachments that already have a key assigned
        get() = attachmentsState.value
            .filter { it.attach.key.isNotBlank() }
            .map { it.attach.toRequest(AttachType.FILE) }

    /**
     * The returned flow never emits and is collected only for its side effects. Each action runs
     * on NonCancellable, so a callback already started still completes when the list changes.
     */
    fun successfulUploadsFlow(action: suspend (attaches: List<Attach>) -> Unit): Flow<Unit> {
        // A bare Job used as the parent of upload coroutines, so cancelChildren stops uploads for
        // an old list without cancelling the collector.
        val scope = Job()
        val mutex = Mutex()

        // Kept across list values so the same finished keys are not sent twice; order counts, so
        // [b, a] after [a, b] is sent again.
        var lastKeys: List<String> = emptyList()

        val dispatchIfKeysChanged: (List<Attach>, CoroutineScope) -> Unit = { uploadedAttaches, dispatchScope ->
            val keys = uploadedAttaches.map { it.key }
            if (keys != lastKeys) {
                lastKeys = keys
                dispatchScope.launch(NonCancellable) {
                    action(uploadedAttaches)
                }
            }
        }

        // transformLatest cancels the block for the previous list as soon as a new one arrives.
        return attachmentsState
            .transformLatest { uploads ->
                val list = mutableListOf<Attach>()
                // cancel uploads still running for a previous list
                scope.cancelChildren()
                // Captured because upload coroutines are children of scope, not of this block, and
                // need another way to see that this collection has stopped.
                val collectContext = coroutineContext
                coroutineScope {
                    // An empty list calls action with an empty list every time and leaves lastKeys
                    // unchanged.
                    if (uploads.isEmpty()) {
                        launch(NonCancellable) {
                            action(emptyList())
                        }
                    } else {
                        // Example: tasks at 100, 40 and 0 give one attach sent at once and two
                        // uploads started.
                        val (uploadedAttaches, pendingUploads) = uploads.partition {
                            it.progress.value == 100
                        }

                        if (uploadedAttaches.isNotEmpty()) {
                            uploadedAttaches.mapTo(list) { it.attach }

                            dispatchIfKeysChanged(list, this)
                        }

                        if (pendingUploads.isNotEmpty()) {
                            pendingUploads.map { request ->
                                launch(scope) {
                                    request.upload()

                                    // Spins on progress until it reaches 100, leaving early once
                                    // the collecting coroutine is no longer active.
                                    while (request.progress.value != 100) {
                                        if (!collectContext.isActive) {
                                            // the process was probably cancelled
                                            return@launch
                                        }
                                    }

                                    // Uploads finish in any order, so the lock keeps adds to the
                                    // shared list and the key comparison from running at the same
                                    // time. Here this is the upload coroutine's scope; the action
                                    // launched on it with NonCancellable is not its child, so the
                                    // cancel below does not stop it.
                                    mutex.withLock {
                                        list.add(request.awaitAttach())
                                        dispatchIfKeysChanged(list, this)
                                    }

                                    // request is complete, cancel this upload's coroutine
                                    this.coroutineContext.cancel()
                                }
                            }.joinAll()
                        }
                    }
                }
            }
    }

    /**
     * ViewHolder for the attachments field item.
     */
    class Holder(view: View) : CoroutineViewHolder<AttachmentsFieldItem>(view) {
        private val attachmentsContainer: LinearLayout = view.findViewById(R.id.attachments_container)
        val placeholder: TextView = view.findViewById(R.id.attachments_placeholder)
        val addNewFile: View = view.findViewById(R.id.add_new_file)
        val outlineLayout: OutlineLayout = view.findViewById(R.id.attachments_outline)

        /**
         * Both the placeholder and the add button open the picker for this item.
         */
        override fun bindView(item: AttachmentsFieldItem, payloads: List<Any>) {
            placeholder.text = item.property.name
            outlineLayout.setHint(item.property.name)
            placeholder.setOnClickListener { addFiles(it.context, item) }
            addNewFile.setOnClickListener { addFiles(it.context, item) }
        }

        /**
         * The attachment views are rebuilt from scratch on every emission of the list.
         */
        override fun onItemAttached(item: AttachmentsFieldItem) {
            collectSafely(item.attachmentsState, "attach") { attaches ->
                placeholder.visibility = if (attaches.isEmpty()) View.VISIBLE else View.GONE
                outlineLayout.updateHintVisibility(attaches.isNotEmpty())
                attachmentsContainer.removeAllViews()
                if (attaches.isNotEmpty()) {
                    val context = attachmentsContainer.context
                    attaches.forEach { upload ->
                        val view = FileAttachmentView(context, upload)
                        view.setOnActionListener {
                            // Removes the first task equal to this one, which triggers another
                            // rebuild and another pass of successfulUploadsFlow.
                            item.attachmentsState.value = item.attachmentsState.value - upload
                        }

                        attachmentsContainer.addView(view)
                    }
                }

                // observe the enabled flow unless it is already bound
                if (!isJobActive("enabled")) {
                    observeEnabled(item)
                }
            }
            // The add button shows only when the field is enabled and has at least one file; with
            // an empty list the clickable placeholder takes its place.
            collectSafely(
                combine(
                    item.enabled,
                    item.attachmentsState
                ) { enabled, attaches -> enabled && attaches.isNotEmpty() }, "attachEnabled"
            ) { enabled ->
                addNewFile.visibility = if (enabled) View.VISIBLE else View.GONE
            }
        }

        private fun observeEnabled(item: AttachmentsFieldItem) {
            collectSafely(item.enabled, "enabled") { isEnabled ->
                outlineLayout.isEnabled = isEnabled
                placeholder.isEnabled = isEnabled
                attachmentsContainer.forEach { itemView ->
                    (itemView as FileAttachmentView).setActionsEnabled(isEnabled)
                }
            }
        }

        /**
         * Registers the launcher at click time and bridges its callback to a coroutine through a
         * deferred; nothing happens if the context has no activity.
         */
        private fun addFiles(context: Context, item: AttachmentsFieldItem) {
            val activity = context.findActivity() ?: return
            val fileUriDeferred = CompletableDeferred<List<Uri>>()
            val launcher = activity.activityResultRegistry.register(
                item.pickerContract.toString(),
                item.pickerContract
            ) { uris -> fileUriDeferred.complete(uris) }

            launcher.launch()

            scope.launch {
                try {
                    val uris = fileUriDeferred.await()
                    // Each URI becomes one upload task; appending them updates the views and
                    // restarts successfulUploadsFlow.
                    val pendingRequests = uris.map { uri -> item.uploader.createUploadTask(uri) }
                    item.attachmentsState.value = item.attachmentsState.value + pendingRequests
                } finally {
                    // Runs even when the holder's scope is cancelled before a result arrives, so
                    // the registration is released.
                    launcher.unregister()
                }
            }
        }
    }

    /**
     * The input is Unit; the output is the list of chosen URIs.
     */
    private class FilePickerContract : ActivityResultContract<Unit, List<Uri>>() {
        // random id that makes the registry key of each instance unique
        private val sessionId = UUID.randomUUID()

        /**
         * A chooser over GET_CONTENT for any MIME type, allowing multiple selection and asking for
         * read permission on the results.
         */
        override fun createIntent(context: Context, input: Unit): Intent =
            Intent.createChooser(
                Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                context.getString(R.string.add_new_file)
            )

        /**
         * The result code is not checked; a null intent gives an empty list, so nothing is
         * appended. The linked set keeps order and drops repeats, for example data u1 with clip
         * items u1 and u2 gives [u1, u2].
         */
        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
            val resultSet = linkedSetOf<Uri>()
            intent?.data?.let { resultSet.add(it) }
            intent?.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    resultSet.add(clip.getItemAt(i).uri)
                }
            }

            return resultSet.toList()
        }

        /**
         * Used as the registry key, combining the default object string with the per-instance id.
         */
        override fun toString(): String {
            return "${super.toString()}[${sessionId}]"
        }
    }
}
