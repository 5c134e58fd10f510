package app.io

import java.io.File
import kotlin.io.walk as libraryWalk

/**
 * Creates a [FileTreeWalk] over this file in the given [direction].
 */
internal fun File.walk(direction: FileWalkDirection): FileTreeWalk {
    // This only records the start file and direction.
    return libraryWalk(direction)
}

/**
 * Creates a [FileTreeWalk] over this file in [FileWalkDirection.BOTTOM_UP] direction.
 */
internal fun File.walkBottomUp(): FileTreeWalk {
    return walk(FileWalkDirection.BOTTOM_UP)
}
