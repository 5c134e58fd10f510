/*
 * Pops the current controller off the screen's router.
 */
package app.client.activity

internal class ResetStateAction(private val screen: ClientActivityScreen) : () -> Unit {

    override fun invoke() {
        screen.router.popCurrentController()
    }
}
