package base

/** The app's screen base, [app.navigation.NavScreen], under the name some screens import. */
typealias BaseScreen = app.navigation.NavScreen
