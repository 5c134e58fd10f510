/*
 * Wraps a single client in a data field exposed as a plain Java field.
 */
package co.quateto.core.model

import com.belbero.model.contact.Client

class ClientResponse(@JvmField val data: Client)
