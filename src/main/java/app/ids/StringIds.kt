/*
 * Collects the calls page's text resource ids under one object, so screens name them through it
 * rather than through R directly. Each entry is an Int id, not the text itself. Resolving an id
 * needs a Context, and the text follows the locale in effect at lookup time. All entries but one
 * come from the app's own R class.
 */
package app.ids

import co.quateto.gap.R

/**
 * Texts of the calls page: empty states, the call action sheet and its messages.
 */
object StringIds {
    val calls_empty_title = R.string.calls_empty_title
    val calls_empty_message = R.string.calls_empty_message
    val calls_not_configured_title = R.string.calls_not_configured_title
    val calls_not_configured_message = R.string.calls_not_configured_message
    val calls_configure = R.string.calls_configure
    val client_exists_title = R.string.client_exists_title
    val client_exists_message = R.string.client_exists_message
    /**
     * Taken from the platform's android.R, so this label comes with the system rather than from
     * the app's own resources.
     */
    val ok = android.R.string.ok
    val call_actions = R.string.call_actions
    val call = R.string.call
    val copy_number = R.string.copy_number
    val number_copied = R.string.number_copied
    val listen_recording = R.string.listen_recording
    val comment = R.string.comment
    val mark_spam = R.string.mark_spam
    val unmark_spam = R.string.unmark_spam
    val create_client = R.string.create_client
    val open_client = R.string.open_client
    val client_calls = R.string.client_calls
    val open_inbox = R.string.open_inbox
    val unknown_error = R.string.unknown_error
    val filter = R.string.filter
}
