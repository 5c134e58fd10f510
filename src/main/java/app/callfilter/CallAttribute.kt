/*
 * Flags that a TypeFilter combines to decide which calls pass.
 */
package app.callfilter

enum class CallAttribute {
    INCOMING,
    OUTGOING,
    MISSED,
    PERFORMED,
    ACCOSTS_ONLY
}
