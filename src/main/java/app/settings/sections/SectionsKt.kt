/*
 * Entry point of the sections builder: runs block on a new SectionsBuilder and returns it.
 */
package app.settings.sections

fun createSections(block: SectionsBuilder.() -> Unit): SectionsBuilder {
    return SectionsBuilder().apply(block)
}
