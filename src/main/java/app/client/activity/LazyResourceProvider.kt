/*
 * Supplies Koin parameters on demand, building a new holder from the screen's current parameters
 * on each invoke.
 */
package app.client.activity

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class LazyResourceProvider(
    private val screen: ClientActivityScreen
) : () -> ParametersHolder {
    override operator fun invoke(): ParametersHolder = parametersOf(screen.getParameters())
}
