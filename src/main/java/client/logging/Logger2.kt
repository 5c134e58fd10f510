/*
 * Single-method logging callback; the empty companion lets extension properties provide ready-made
 * instances.
 */
package client.logging

fun interface Logger2 {

    fun log(message: String)

    companion object;
}
