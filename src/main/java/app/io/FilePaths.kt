package app.io

import java.io.File

/**
 * With a \ separator, \\server\share\x gives 15, C:\dir gives 3, C: gives 2, and dir gives 0.
 */
private fun rootLength(path: String): Int {
    if (path.indexOf(File.separatorChar) == 0) {
        // UNC: root is the machine/share component
        if (path.length > 1 &&
            path[1] == File.separatorChar
        ) {
            val uncIndex = path.indexOf(File.separatorChar, 2)
            if (uncIndex >= 0) {
                val nextIndex = path.indexOf(File.separatorChar, uncIndex + 1)
                // With no separator after the share, the whole path is the root.
                return if (nextIndex >= 0) nextIndex + 1 else path.length
            }
        }
        // For Unix-like paths.
        return 1
    }

    // DOS-style: root is "C:\"
    val driveSep = path.indexOf(File.separatorChar)
    if (driveSep > 0 && path[driveSep - 1] == ':') {
        return driveSep + 1
    }

    // File name is a root
    if (driveSep == -1 && path.contains(':')) {
        // A name with no separator but a colon, like C:, is all root.
        return path.length
    }
    return 0
}

internal val File.isRooted: Boolean get() {
    return rootLength(path) > 0
}
