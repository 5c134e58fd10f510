/*
 * Wraps a single ImportantMessage under the response's data field.
 */
package co.quateto.core.model

class ImportantMessageResponse(
    @JvmField val data: ImportantMessage,
)
