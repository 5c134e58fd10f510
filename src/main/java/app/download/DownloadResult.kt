/*
 * Holds the okdownload end cause that `download` returns when a task ends without an error.
 */
package app.download

import com.liulishuo.okdownload.core.cause.EndCause

data class DownloadResult(val cause: EndCause)
