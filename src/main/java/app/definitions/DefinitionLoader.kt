/*
 * Wraps a fresh Koin container. create() builds a loader, and loadDefinitions() loads module lists
 * into its store, optionally timing the load, and returns the same loader so calls can be chained.
 */
package app.definitions

import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.core.time.measureDuration

/**
 * Load definitions into an definition store
 */
class DefinitionLoader private constructor() {

    val store :Koin = Koin()

    /**
     * Passed as the second argument to Koin's loadModules. Nothing shown here changes it from
     * true.
     */
    private var validateOnLoad : Boolean = true


    private fun loadModules( modules : List<Module> ){
        store.loadModules(modules, validateOnLoad)
    }

    @OptIn(KoinInternalApi::class)
    fun loadDefinitions( p: List<Module> ): DefinitionLoader {
        // Timing and the definition count are gathered only when the logger is at INFO level.
        // Otherwise the modules load without being measured.
        if ( store.logger.isAt(Level.INFO)  ){
            val duration = measureDuration {
                loadModules(p)
            }
            val defCount = store.instanceRegistry.size()
            store.logger.info("loaded ${defCount} definitions - $duration ms")
        } else loadModules(p)

        return this
    }

    companion object Factory {
        fun create(): DefinitionLoader {
            return DefinitionLoader()
        }
    }
}
