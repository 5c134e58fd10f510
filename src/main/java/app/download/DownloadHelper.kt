/*
 * Turns an okdownload task into a suspending call. `download` swaps in a listener, runs `onStart`
 * and suspends until the task-end callback resumes it with a `DownloadResult` or an error.
 * Cancelling the coroutine cancels the task once it has started.
 */
package app.download

import com.liulishuo.okdownload.DownloadTask
import tasks.taskListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Sets a listener on [task], calls [onStart] and suspends until the task reports its result.
 */
suspend fun download(task: DownloadTask, onStart: () -> Unit = {}): DownloadResult {
	return suspendCancellableCoroutine { continuation ->
		task.replaceListener(
			taskListener(
				onTaskStart = { continuation.cancelDownloadOnCancellation(task) },
				onTaskEnd = { _, cause, error ->
					when {
						// A non-null error wins, so the caller gets it thrown instead of a result.
						error != null -> continuation.resumeWithException(error)
						else -> continuation.resume(DownloadResult(cause))
					}
				}
			)
		)
		onStart()
	}
}

fun CancellableContinuation<*>.cancelDownloadOnCancellation(task: DownloadTask) {
	invokeOnCancellation {
		task.cancel()
	}
}
