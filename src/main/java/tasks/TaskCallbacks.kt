package tasks

import cause.DownloadError
import download.DownloadTask
import listener.TaskListener

/**
 * Adapts two lambdas to TaskListener, forwarding every argument unchanged.
 */
fun taskListener(
    onTaskStart: (DownloadTask) -> Unit,
    onTaskEnd: (DownloadTask, DownloadError, Exception?) -> Unit,
) = object : TaskListener {

    override fun taskStart(task: DownloadTask) {
        onTaskStart(task)
    }

    override fun taskEnd(task: DownloadTask, cause: DownloadError, realCause: Exception?) {
        onTaskEnd(task, cause, realCause)
    }
}
