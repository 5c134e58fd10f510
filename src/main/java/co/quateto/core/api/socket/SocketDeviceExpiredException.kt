/*
 * Exception for an expired device token on the socket; it extends IllegalStateException with a
 * fixed message.
 */
package co.quateto.core.api.socket

class SocketDeviceExpiredException : IllegalStateException("Это случилось, токен протух")
