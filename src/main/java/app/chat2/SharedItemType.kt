package app.chat2

import ng.c_2

/**
 * Each constant is annotated with its lowercase string form.
 */
enum class SharedItemType {
    @c_2("files") FILES,
    @c_2("links") LINKS
}
