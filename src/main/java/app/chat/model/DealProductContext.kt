/*
 * Pairs a deal product with its optional product context.
 */
package app.chat.model

import app.chats.entity.DealProduct2

class DealProductContext(
    val dealProduct: DealProduct2,
    val productContext: ProductContext?,
)
