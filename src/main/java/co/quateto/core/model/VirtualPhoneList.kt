/*
 * Holds a list of virtual phones under one data field.
 */
package co.quateto.core.model

data class VirtualPhoneList(
    val data: List<VirtualPhone>
)
