/*
 * Builds an okdownload DownloadListener2 whose start and end callbacks hand off to lambdas
 * supplied by the caller, so download tasks can be watched without subclassing.
 */
package tasks

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener2

/**
 * Adapts two lambdas to DownloadListener2, forwarding every argument unchanged.
 */
fun taskListener(
    onTaskStart: (DownloadTask) -> Unit,
    onTaskEnd: (DownloadTask, EndCause, Exception?) -> Unit,
) = object : DownloadListener2() {

    override fun taskStart(task: DownloadTask) {
        onTaskStart(task)
    }

    // realCause may be null, and the lambda receives it as null.
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
        onTaskEnd(task, cause, realCause)
    }
}
