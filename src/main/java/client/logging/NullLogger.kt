/*
 * Supplies a Logger2 whose log call ignores its message entirely.
 */
package client.logging

val Logger2.Companion.nullLogger: Logger2
    get() = Logger2 { }
