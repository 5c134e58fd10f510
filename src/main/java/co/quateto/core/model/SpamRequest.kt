/*
 * Request body that nests a SpamPhone under spam_phone; the secondary constructor wraps a raw
 * string.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName

class SpamRequest(@SerializedName("spam_phone") val spamPhone: SpamPhone) {
    constructor(phone: String) : this(SpamPhone(phone))
}
