package app.items3

/**
 * execute leaves the adapter untouched and returns at once.
 */
object NoOpOperation : Operation<DecoratedItem<*>> {
    override suspend fun execute(adapter: ItemAdapter<DecoratedItem<*>>) {

    }
}
