package app.ui3

import app.navigation.RequestResult

/**
 * RequestResult carrying a Long value.
 */
class LongValueAction(val value: Long) : RequestResult
