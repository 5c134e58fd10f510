/*
 * Boolean callback that accepts a value and does nothing with it.
 */
package app.client.activity

private object DiscardBooleanHandler : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
