/*
 * Singleton RequestResult that signals a close action and carries no data.
 */
package app.ui3

import app.navigation.RequestResult

object CloseAction : RequestResult
