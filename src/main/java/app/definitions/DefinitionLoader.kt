package app.definitions

import logging.Level
import modules.ModuleDefinition
import timing.measureDurationMillis

/**
 * Load definitions into an definition store
 */
class DefinitionLoader private constructor() {

    val store :DefinitionStore = DefinitionStore()

    private var validateOnLoad : Boolean = true


    private fun loadModules( modules : List<ModuleDefinition> ){
        store.registerModules(modules, validateOnLoad)
    }

    fun loadDefinitions( p: List<ModuleDefinition> ): DefinitionLoader {
        // Timing and the count log run only when INFO is enabled; otherwise definitions load
        // without being measured.
        if ( store.logger.isAt(Level.INFO)  ){
            val duration = measureDurationMillis {
                loadModules(p)
            }
            // This is the registry's total size, so it includes definitions from earlier loads.
            val defCount = store.registry.size()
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
