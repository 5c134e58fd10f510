package app.logging

import logging.ThrowableLogger

/**
 * Reports an unexpected condition that the caller recovers from.
 */
fun reportException(throwable: Throwable) {
    ThrowableLogger.log(throwable)
}
