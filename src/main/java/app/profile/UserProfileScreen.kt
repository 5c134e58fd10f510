package app.profile

/**
 * A user's card, opened from a member row.
 */
typealias UserProfileScreen = app.user3.UserScreen
