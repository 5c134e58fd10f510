/*
 * Holds counts keyed by local hour, where performed is all minus missed.
 */
package co.quateto.analytics.model

class DailyCalls(
    val performed: Map<Int, Int>,
    val missed: Map<Int, Int>,
    val all: Map<Int, Int>
)
