package app.di6

import co.quateto.gap.R

/**
 * Strings of the request conversation: the subtitle by the request's status and responsible user,
 * and the note of the chosen reply channel.
 */
object AppHelper {
    val request_subtitle_active_self = R.string.request_subtitle_active_self
    val request_subtitle_active = R.string.request_subtitle_active
    val request_subtitle_incoming = R.string.request_subtitle_incoming
    val request_subtitle_snoozed = R.string.request_subtitle_snoozed
    val request_subtitle_inactive = R.string.request_subtitle_inactive
    val channelSelectorNote = R.string.channel_selector_note
    val channelSelectorKindNote = R.string.channel_selector_kind_note
}
