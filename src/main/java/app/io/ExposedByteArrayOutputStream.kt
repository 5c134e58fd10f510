package app.io

import java.io.ByteArrayOutputStream

/* A ByteArrayOutputStream that exposes its internal buffer. */
internal class ExposedByteArrayOutputStream(size: Int) : ByteArrayOutputStream(size) {
    /**
     * This returns the live array, not a copy, and only the first size() bytes are valid.
     */
    val buffer: ByteArray
        get() = buf
}
