/*
 * Request result type with no state or behaviour of its own.
 */
package messenger

import app.navigation.RequestResult

class NoOpAction : RequestResult
