package app.download

import app.listener.taskListener
import app.task.DownloadTask
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Sets a listener on [task], calls [onStart] and suspends until the task reports its result.
 */
suspend fun download(task: DownloadTask, onStart: () -> Unit = {}): DownloadResult {
	// Resumes only from the task's result callback. An error takes the exception path; otherwise
	// the cause is wrapped.
	return suspendCancellableCoroutine { continuation ->
		task.setListener(
			taskListener(
				doOnStart = { continuation.cancelDownloadOnCancellation(task) },
				doOnResult = { _, cause, error ->
					when {
						error != null -> continuation.resumeWithException(error)
						else -> continuation.resume(DownloadResult(cause))
					}
				}
			)
		)
		// Runs after the listener is set, so a result reported during start still reaches the
		// continuation.
		onStart()
	}
}

/**
 * Cancelling the awaiting coroutine cancels the task.
 */
fun CancellableContinuation<*>.cancelDownloadOnCancellation(task: DownloadTask) {
	invokeOnCancellation {
		task.cancel()
	}
}
