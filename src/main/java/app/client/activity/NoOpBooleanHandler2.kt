/*
 * Boolean callback that ignores its argument and returns Unit.
 */
package app.client.activity

private object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
