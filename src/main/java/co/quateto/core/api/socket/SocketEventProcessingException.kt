package co.quateto.core.api.socket

/**
 * Ошибка, возникшая при обработке события сокета.
 */
internal class SocketEventProcessingException(
        cause: Throwable,
        message: String? = null,
) : RuntimeException(message, cause)
