package app.client.activity

internal class LazyResourceProvider(
    private val screen: ClientActivityScreen
) : () -> er.a_2 {
    /**
     * Reads the screen's parameters anew on each call, not at construction.
     */
    override operator fun invoke(): er.a_2 = er.b_2.b(screen.getParameters())
}
