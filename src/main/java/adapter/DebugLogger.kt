package adapter

/**
 * logs verbose messages under the given tag while enabled: FastAdapter's verbose logger.
 */
typealias DebugLogger = com.mikepenz.fastadapter.VerboseLogger
