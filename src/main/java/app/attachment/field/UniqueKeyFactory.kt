/*
 * Factory handed to lazy that creates a new UniqueKey each time.
 */
package app.attachment.field

object UniqueKeyFactory : () -> UniqueKey {
    override fun invoke(): UniqueKey {
        return UniqueKey()
    }
}
