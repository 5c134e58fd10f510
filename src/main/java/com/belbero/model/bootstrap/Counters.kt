package com.belbero.model.bootstrap

import kotlinx.serialization.Serializable

/**
 * The "counters" object of the bootstrap response. No value of it is read here: the unread counts
 * are loaded on their own through CounterProvider, so its keys are skipped when decoding.
 */
@Serializable
class Counters {
    companion object {
        /**
         * Placeholder used when the response has no counters.
         */
        val empty = Counters()
    }
}
