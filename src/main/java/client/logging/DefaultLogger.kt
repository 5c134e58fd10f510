package client.logging

import mr.b_2
import mr.c_2
import zk.a_2

/**
 * Every access builds a new object, and the !! throws if the lookup returns null.
 */
val Logger2.Companion.logger: Logger2
    get() = object : Logger2 {
        private val delegate: b_2 = c_2.i(a_2::class.java)!!

        override fun log(message: String) {
            delegate.e(message)
        }
    }
