package app.io

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies all bytes from this stream to the given stream.
 *
 * @return the number of bytes copied
 */
internal fun InputStream.copyTo(
    out: OutputStream,
    bufferSize: Int = 8192,
): Long {
    var bytesCopied = 0L
    val buffer = ByteArray(bufferSize)
    var bytes = this.read(buffer)
    // read returns -1 only at end of stream, and a zero-byte read just loops again.
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = this.read(buffer)
    }
    return bytesCopied
}

/**
 * Reads all bytes from this stream.
 *
 * @return the bytes read from this stream
 */
internal fun InputStream.readBytes(): ByteArray {
    // available() only sizes the start buffer, so 100 gives capacity DEFAULT_BUFFER_SIZE, and the
    // buffer grows as needed.
    val buf = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, this.available()))
    this.copyTo(buf)
    return buf.toByteArray()
}
