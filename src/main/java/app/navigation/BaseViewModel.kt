package app.navigation

/** The base of the screens' view models under the name the client activity's view-model provider uses. */
typealias BaseViewModel = TaggedCoroutineHost
