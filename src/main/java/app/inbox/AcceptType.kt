/*
 * Closed set of accept filters, each carrying one MIME pattern string.
 */
package app.inbox

sealed class AcceptType(val mimeType: String) {

    object AnyType : AcceptType("*/*")
    object ImageType : AcceptType("image/*")
    object NoneType : AcceptType("")
}
