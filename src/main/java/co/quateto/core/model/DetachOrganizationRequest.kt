/*
 * Wraps a nested client object whose clientOrganization field defaults to null.
 */
package co.quateto.core.model

/**
 * The no-argument constructor yields a client whose clientOrganization is null.
 */
class DetachOrganizationRequest(val client: Client = Client()) {
    class Client(val clientOrganization: Any? = null)
}
