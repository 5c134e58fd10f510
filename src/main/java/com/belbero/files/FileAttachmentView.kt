/*
 * Shows one file attachment as a row with title, size or upload status, an icon, a progress ring
 * and cancel and action buttons, and keeps that row in step with the attachment's upload or
 * download. Binding a task first checks for a local copy off the main thread, then resolves an
 * AttachmentState that setupFileAttachView turns into a progress value, visuals, button handlers
 * and a tap handler. While an upload runs, watchForTask collects the task's progress flow and
 * feeds each value through the same applyState and updateActions pair. All work runs in one
 * main-thread scope that is cancelled on detach or by cancelAll.
 */
package com.belbero.files

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.google.android.material.progressindicator.CircularProgressIndicator
import app.coroutines.collectIn
import app.files.AttachmentState
import files.BaseScreen
import app.files.FileStorage
import files.IconIds
import files.LayoutIds
import files.StringIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui.NumberFormatUtils
import app.ui.getTintedDrawable
import upload.UploadAttachTask

class FileAttachmentView(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * Runs after the primary constructor and every property initializer, so the child views are
     * already found when binding starts.
     */
    constructor(context: Context, uploadTask: UploadAttachTask) : this(context) {
        bindUploadTask(uploadTask)
    }

    /**
     * Main dispatcher, so every launched block here may touch views directly; the plain Job lets
     * cancelling one child leave the others running.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    init {
        // Must precede the findViewById initializers below, which run in declaration order after
        // this block.
        inflate(context, LayoutIds.fileAttachment, this)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val dp = NumberFormatUtils.dpToPx(4, resources)
        setPaddingRelative(0, dp, 0, dp)
    }

    private val titleView: TextView = findViewById(BaseScreen.title)
    private val descriptionView: TextView = findViewById(BaseScreen.description)
    private val iconView: ImageView = findViewById(BaseScreen.icon)
    private val progressView: CircularProgressIndicator = findViewById(BaseScreen.progress)
    private val cancelView: View = findViewById(BaseScreen.cancel)
    private val actionButton: ImageButton = findViewById(BaseScreen.action)

    /**
     * Holds the single progress collector, so a new watch replaces the old one instead of running
     * beside it.
     */
    private var watchJob: Job? = null
    private var actionsEnabled: Boolean = true
    private var onActionListener: ((UploadAttachTask) -> Unit)? = null
    private var onCancelListener: ((UploadAttachTask) -> Unit)? = null
    private var onRetryListener: ((UploadAttachTask) -> Unit)? = null

    fun setActionsEnabled(enabled: Boolean) {
        actionsEnabled = enabled
        updateActionVisibility()
    }

    private var autoDownload: Boolean = true

    fun setOnCancelListener(listener: (UploadAttachTask) -> Unit) {
        this.onCancelListener = listener
    }

    fun setOnActionListener(listener: (UploadAttachTask) -> Unit) {
        this.onActionListener = listener
        updateActionVisibility()
    }

    /**
     * The button shows only when all three hold: an icon is set, a listener exists and actions are
     * enabled, so each setter that changes one of them calls this.
     */
    private fun updateActionVisibility() {
        actionButton.isVisible =
            actionButton.drawable != null && onActionListener != null && actionsEnabled
    }

    /**
     * Maps a state and progress value to the icon, progress ring and button icon. For example,
     * UPLOADING with -2 gives the error icon and the retry button icon, while NOT_LOADED gives the
     * download icon; the progress ring and cancel view depend on whether progress falls in
     * zeroProgressRange.
     */
    private fun applyState(state: AttachmentState, progress: Int) {
        val showIcon = state != AttachmentState.LOADING && progress !in UploadAttachTask.zeroProgressRange

        iconView.isVisible = showIcon
        iconView.setImageDrawable((when (state) {
            AttachmentState.UPLOADING -> if (progress == -2) {
                IconIds.error
            } else {
                IconIds.upload
            }
            AttachmentState.NOT_LOADED -> IconIds.download
            else -> IconIds.upload
        }).getTintedDrawable(context))

        if (progress in UploadAttachTask.zeroProgressRange) {
            // Values below 1 have no measurable fraction, so the ring spins instead of filling.
            val isIndeterminate = progress < 1
            if (progressView.isIndeterminate != isIndeterminate) {
                // The ring is hidden before its mode is switched, and the show call below brings
                // it back in the new mode.
                progressView.isVisible = false
                progressView.isIndeterminate = isIndeterminate
            }
            if (!isIndeterminate) {
                progressView.setProgress(progress)
            }
            if (!progressView.isVisible) progressView.show()
            // Cancel is offered only during an upload, not during a download.
            cancelView.isVisible = state == AttachmentState.UPLOADING
        } else {
            progressView.hide()
            cancelView.isVisible = false
        }
        actionButton.setImageDrawable((if (state == AttachmentState.UPLOADING && progress == -2) {
            IconIds.retry
        } else {
            IconIds.action
        }).getTintedDrawable(context))

        updateActionVisibility()
    }

    private fun showCancelDialog(context: Context, uploadTask: UploadAttachTask) {
        MaterialAlertDialogBuilder(context)
            .setTitle(StringIds.cancelTitle)
            .setMessage(StringIds.cancelMessage)
            .setPositiveButton(StringIds.confirm) { _, _ ->
                onActionListener?.invoke(uploadTask)
            }
            .setNegativeButton(StringIds.dismiss) { _, _ -> }
            .show()
    }

    /**
     * Carries the resolved state plus the task, so later steps can still reach the uploaded
     * attachment's key.
     */
    private data class DownloadFileState(
        val state: AttachmentState,
        val uploadTask: UploadAttachTask? = null
    )

    private suspend fun downloadAttachment(
        key: String,
        url: String,
        name: String
    ): DownloadFileState = coroutineScope {
        /**
         * A null uri means the download produced nothing, so the row falls back to NOT_LOADED and
         * becomes tappable again.
         */
        val uri = FileStorage.downloadAsUri(key, url, name)
        DownloadFileState(if (uri != null) AttachmentState.LOADED else AttachmentState.NOT_LOADED)
    }

    /**
     * The lookup runs on the IO dispatcher; only the presence of a file matters, not its uri.
     */
    private suspend fun findLocalUri(key: String) = withContext(Dispatchers.IO) {
        DownloadFileState(
            if (FileStorage.findDownloadedFile(key) == null) AttachmentState.NOT_LOADED else AttachmentState.LOADED
        )
    }

    private fun setDownloadFileListener(
        key: String,
        url: String,
        name: String,
        uploadTask: UploadAttachTask?
    ) {
        setOnClickListener {
            // Clearing the listener first means a second tap cannot start a parallel download.
            setOnClickListener(null)
            applyState(AttachmentState.LOADING, 0)
            scope.launch {
                val state = downloadAttachment(key, url, name)
                // Re-runs the full setup with the result, which installs either the open-file
                // listener or this download listener again.
                setupFileAttachView(key, url, name, state.copy(uploadTask = uploadTask))
            }
        }
    }

    /**
     * Picks the button handlers from progress: -2 makes the action button retry; values in
     * zeroProgressRange wire action and cancel to their listeners; anything else, such as 100,
     * makes the action button open a confirmation dialog. A null task clears both handlers.
     */
    private fun updateActions(uploadTask: UploadAttachTask?, progress: Int) {
        if (uploadTask == null) {
            actionButton.setOnClickListener(null)
            cancelView.setOnClickListener(null)
        } else if (progress == -2) {
            actionButton.setOnClickListener {
                onRetryListener?.invoke(uploadTask)
            }
            cancelView.setOnClickListener(null)
        } else if (progress in UploadAttachTask.zeroProgressRange) {
            actionButton.setOnClickListener {
                onActionListener?.invoke(uploadTask)
            }
            cancelView.setOnClickListener {
                onCancelListener?.invoke(uploadTask)
            }
        } else {
            actionButton.setOnClickListener {
                showCancelDialog(context, uploadTask)
            }
            cancelView.setOnClickListener(null)
        }
    }

    private fun setOpenFileListener(key: String) {
        setOnClickListener {
            scope.launch {
                // A missing local file makes the tap do nothing.
                val uri = FileStorage.findDownloadedFile(key) ?: return@launch

                val shareUri = FileStorage.toShareableUri(uri)
                // The MIME type comes from the local uri, while the intent carries the shareable
                // uri plus a read grant so the receiving app can open it.
                val intent = Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setDataAndType(shareUri, context.contentResolver.getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    val localContext = context
                    // With no app to view the file and an Activity to host it, the user is offered
                    // a save-as dialog instead; every other failure is only logged.
                    if (
                        e is ActivityNotFoundException
                        && localContext is Activity
                    ) {
                        FileStorage.openSaveAsDialog(localContext, key)
                    } else {
                        Log.e("FileAttachmentView", "Failed to open file", e)
                    }
                }
            }
        }
    }

    private suspend fun setupFileAttachView(
        key: String,
        url: String,
        name: String,
        state: DownloadFileState
    ) {
        // UPLOADING and LOADING start at 0, NOT_LOADED at -1, LOADED at 100; these same values
        // then drive applyState and updateActions.
        val progress = when (state.state) {
            AttachmentState.UPLOADING,
            AttachmentState.LOADING -> 0
            AttachmentState.NOT_LOADED -> -1
            AttachmentState.LOADED -> 100
        }
        applyState(state.state, progress)
        updateActions(state.uploadTask, progress)
        when (state.state) {
            AttachmentState.UPLOADING -> {
                state.uploadTask?.let { watchForTask(it) }
            }
            AttachmentState.LOADING -> {
                setOnClickListener(null)
            }
            AttachmentState.NOT_LOADED -> {
                setDownloadFileListener(key, url, name, state.uploadTask)
            }
            AttachmentState.LOADED -> {
                // Suspends until the task yields its attachment, because the open listener needs
                // its final key; with no task, no open listener is set.
                state.uploadTask?.let { setOpenFileListener(it.awaitAttach().key) }
            }
        }
    }

    fun bindUploadTask(uploadTask: UploadAttachTask) {
        titleView.text = uploadTask.attach.name

        // A size of -1 hides the size line.
        descriptionView.isVisible = uploadTask.attach.size != -1L
        descriptionView.text = uploadTask.attach.fmtSize(context)

        scope.launch {
            val key = uploadTask.attach.key
            val url = uploadTask.attach.url
            val name = uploadTask.attach.name

            val state = findLocalUri(key)
            setupFileAttachView(
                key,
                url,
                name,
                if (uploadTask.attach.isUploaded) {
                    state.copy(uploadTask = uploadTask)
                } else {
                    DownloadFileState(AttachmentState.UPLOADING, uploadTask)
                }
            )
        }
    }

    private fun watchForTask(uploadTask: UploadAttachTask) {
        // A positive id makes watching skip the task entirely.
        if (uploadTask.attach.id > 0) {
            return
        }

        watchJob?.cancel()

        watchJob = uploadTask.progress.collectIn(scope) {
            applyState(
                if (it == 100 && !autoDownload) {
                    AttachmentState.LOADED
                } else {
                    AttachmentState.UPLOADING
                },
                it
            )
            updateActions(uploadTask, it)
            // Only the description text is set here; the icon and buttons were already set above
            // for the same value.
            when {
                it in UploadAttachTask.progressRange -> {
                    descriptionView.text = context.getString(
                        StringIds.uploadProgress,
                        it.coerceAtLeast(0)
                    )
                }
                it == -2 -> {
                    descriptionView.text = context.getString(StringIds.uploadFailed)
                }
                it == -1 -> {
                    descriptionView.text = uploadTask.attach.fmtSize(context)
                }
                it == 100 -> {
                    descriptionView.text = uploadTask.attach.fmtSize(context)

                    // reset the listener with the key of the uploaded attach
                    val attach = uploadTask.awaitAttach()
                    setOpenFileListener(attach.key)

                    // Stops collecting once the upload has finished, so later emissions cannot
                    // overwrite the finished row.
                    watchJob?.cancel()
                }
            }
        }
    }

    fun cancelAll() {
        scope.coroutineContext.cancel()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the launched download, lookup and watch jobs so none of them updates a view that
        // is off screen.
        scope.coroutineContext.cancel()
    }

}
