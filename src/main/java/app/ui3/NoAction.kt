package app.ui3

import app.navigation.RequestResult

/** A result that asks the screen to do nothing. */
object NoAction : RequestResult
