package adapter

/**
 * defines the minimal base of an `Identifiable`: FastAdapter's identifiable.
 */
typealias Identifiable = com.mikepenz.fastadapter.IIdentifyable
