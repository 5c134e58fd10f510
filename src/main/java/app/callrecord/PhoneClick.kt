package app.callrecord

/**
 * A tap on a feed row of a call: opens the client's card (the client deeplink).
 */
typealias PhoneClick = ClientCallTarget
