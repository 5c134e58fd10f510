package app.download

import app.cause.DownloadError

/**
 * Holds the cause reported by a task that finished without an error.
 */
data class DownloadResult(val cause: DownloadError)
