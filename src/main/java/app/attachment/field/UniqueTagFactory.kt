/*
 * Factory handed to lazy that creates a new UniqueTag each time.
 */
package app.attachment.field

object UniqueTagFactory : () -> UniqueTag {
    override fun invoke() = UniqueTag()
}
