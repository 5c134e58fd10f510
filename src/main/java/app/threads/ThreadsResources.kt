package app.threads

import co.quateto.gap.R

/** Icons of the threads list's empty and error states. */
internal object IconIds {
    val EMPTY: Int = R.drawable.ic_threads_empty
    val ERROR: Int = R.drawable.ic_threads_error
}

/** Texts of the threads list's empty and error states. */
internal object StringIds {
    val EMPTY_TITLE: Int = R.string.threads_empty_title
    val EMPTY_MESSAGE: Int = R.string.threads_empty_message
    val ERROR_TITLE: Int = R.string.threads_error_title
    val ERROR_MESSAGE: Int = R.string.threads_error_message
}
