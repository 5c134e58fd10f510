/*
 * Supplies a Logger2 that forwards each message at info level to an SLF4J logger named after
 * HttpClient; every read of the property builds a new instance.
 */
package client.logging

import io.ktor.client.HttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

val Logger2.Companion.logger: Logger2
    get() = object : Logger2 {
        // The SLF4J logger is resolved once per instance, not once per message.
        private val delegate: Logger = LoggerFactory.getLogger(HttpClient::class.java)!!

        override fun log(message: String) {
            delegate.info(message)
        }
    }
