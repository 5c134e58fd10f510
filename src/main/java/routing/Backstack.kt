package routing

/** A screen, as the activities name it (Conductor's Controller). */
typealias Router = com.bluelinelabs.conductor.Controller

/** One entry of an activity's back stack (Conductor's RouterTransaction). */
typealias BackstackEntry = com.bluelinelabs.conductor.RouterTransaction
