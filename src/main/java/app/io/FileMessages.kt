package app.io

import java.io.File

/** Builds a message describing the file, an optional target file and an optional reason. */
internal fun describe(
    file: File,
    target: File?,
    message: String?,
): String {
    // For example, a.txt, b.txt and "exists" give "a.txt -> b.txt: exists".
    val description =
        buildString {
            append(file)
            if (target != null) {
                append(" -> $target")
            }
            if (message != null) {
                append(": $message")
            }
        }
    return description
}
