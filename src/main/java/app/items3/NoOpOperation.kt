package app.items3

/**
 * apply leaves the adapter untouched and returns at once.
 */
object NoOpOperation : Operation<DecoratedItem<*>> {
    override suspend fun apply(adapter: ItemAdapter<DecoratedItem<*>>) {

    }
}
