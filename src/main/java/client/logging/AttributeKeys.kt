/*
 * Typed attribute keys that store a CallLogger2 or flag that logging is disabled.
 */
package client.logging

import io.ktor.util.AttributeKey

val CallLoggerKey = AttributeKey<CallLogger2>("CallLogger")

val DisableLoggingKey = AttributeKey<Unit>("DisableLogging")
