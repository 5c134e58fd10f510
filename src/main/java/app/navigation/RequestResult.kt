package app.navigation

/**
 * Marker for a one-shot action that a view model sends to its screen (a toast, a dialog, a
 * deeplink to open, closing the screen ...). Screens receive them in [NavScreen.onAction].
 */
interface RequestResult

/** The same action marker under the name some screens use. */
typealias Action = RequestResult

/** The same action marker under the name some screens use. */
typealias ViewAction = RequestResult

/** The same action marker under the name some screens use. */
typealias ScreenAction = RequestResult
