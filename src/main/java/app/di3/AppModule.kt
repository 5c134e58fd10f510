package app.di3

import org.koin.core.module.Module
import org.koin.dsl.module

// A module in Koin holds properties and definitions relevant to the declaration of a related set of class definitions
// (like Components in Dagger for example)
object AppModule {
    /**
     * createdAtStart = false: singles here are built on first request, not when Koin starts.
     */
    private val appModule: Module = module(createdAtStart = false, moduleDeclaration = ModuleDefinitions)

    fun getModule(): Module = appModule
}
