/*
 * XML model of a PostResponse reply to an upload, which Simple XML maps onto nullable string
 * fields.
 */
package co.quateto.core.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "PostResponse")
class UploadResponse {
    @field:Element(name = "Location", required = false)
    var location: String? = null

    @field:Element(name = "Bucket", required = false)
    var bucket: String? = null

    /**
     * Key is the only required element, so parsing fails if it is missing, while the other
     * elements may be absent.
     */
    @field:Element(name = "Key")
    var key: String? = null

    @field:Element(name = "ETag", required = false)
    var eTag: String? = null
}
