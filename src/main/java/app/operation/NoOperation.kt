/*
 * Leaves the list untouched; one shared object serves as the empty operation.
 */
package app.operation

import adapter.MutableItemList

object NoOperation : Operation<Nothing> {

    override suspend fun apply(list: MutableItemList<Nothing, Nothing>, paging: Paging<Nothing>) {
        // Do nothing
    }

}
