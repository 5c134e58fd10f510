package events

import app.navigation.RequestResult

/**
 * A result that asks for nothing: sent where a result is due but no message or navigation follows.
 */
object NoEvent : RequestResult
