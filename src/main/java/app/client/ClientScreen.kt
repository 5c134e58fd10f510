package app.client

/** The client card's form screen, under the name the request conversation imports it by. */
typealias ClientScreen = client.screen.ClientScreen
