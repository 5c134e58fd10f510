/*
 * Plain holder of a call id and an email id, exposed as Java fields.
 */
package co.quateto.core.model

class ClientActivityMeta(
    @JvmField val callId: Long,
    @JvmField val emailId: Long
)
