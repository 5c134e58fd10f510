/*
 * Declares the exception type the app raises with a message.
 */
package app.exception

class AppException: Throwable {

    constructor(message: String) : super(message)
}
