package app.ui3

import app.navigation.Deeplink
import app.navigation.RequestResult

/**
 * RequestResult carrying a deeplink.
 */
class DeeplinkAction(val deeplink: Deeplink) : RequestResult
