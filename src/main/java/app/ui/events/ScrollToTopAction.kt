package app.ui.events

import app.navigation.RequestResult

/**
 * Asks the screen to scroll its list back to the top; carries no data, so one instance serves.
 */
object ScrollToTopAction : RequestResult
