/*
 * Enumerates message kinds by a fixed integer code, maps codes back to kinds, and groups kinds
 * into messages, external channels and events.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
enum class MessageKind(val value: Int) {
    UNKNOWN(-1),
    USER(0),
    SYSTEM(1),
    CALL(2),
    TASK(3),
    CLIENT(4),
    DEAL(5),
    INTEGRATED(6),
    EMAIL(7),
    WHATSAPP(8),
    TELEGRAM(9),
    INSTAGRAM(10),
    AVITO(11),
    PERSONAL_WHATSAPP(12),
    VK(13);

    companion object {
        // Values start at -1 (UNKNOWN), so the ordinal is value + 1.
        fun byValue(value: Int): MessageKind {
            val kinds = MessageKind.values()
            // For example, byValue(9) reads kinds[10], which is TELEGRAM; codes such as -2 or 14
            // fall outside the index range and give UNKNOWN.
            return if (value + 1 in 0..kinds.lastIndex) kinds[value + 1] else UNKNOWN
        }
    }

    /**
     * SYSTEM, CALL, TASK, CLIENT, DEAL, EMAIL and UNKNOWN return false.
     */
    fun isMessage(): Boolean {
        return this == USER || this == INTEGRATED || isExternalMessage() == true
    }

    fun isExternalMessage(): Boolean {
        return this == WHATSAPP || this == TELEGRAM || this == INSTAGRAM || this == AVITO || this == PERSONAL_WHATSAPP || this == VK
    }

    /**
     * The external-channel kinds pass both isMessage and isEvent.
     */
    fun isEvent(): Boolean {
        return this == CALL || this == EMAIL || isExternalMessage()
    }
}
