package app.navigation

/**
 * The player navigator's (app.player.DeeplinkHandler) names for its two deeplinks: an audio file
 * by URL, and the recording of one call.
 */
typealias PlayDeeplink = deeplinks.UrlDeeplink

typealias PlayRecordDeeplink = app.recording.RecordingTarget
