/*
 * Immutable wrapper holding a list of VirtualPhone entries as one value.
 */
package co.quateto.core.model

data class ProfileVirtualPhoneList(
    val virtualPhones: List<VirtualPhone>
)
