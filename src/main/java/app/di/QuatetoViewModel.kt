package app.di

import org.koin.core.definition.Definition
import org.koin.core.instance.InstanceFactory
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier

/**
 * Declares a screen's view model: a new instance on every lookup (a Koin factory), built from the
 * lookup's parameters. The screen that asks for it owns it and cancels it when it is destroyed.
 */
inline fun <reified T> Module.quatetoViewModel(
    qualifier: Qualifier? = null,
    noinline definition: Definition<T>
): Pair<Module, InstanceFactory<T>> = factory(qualifier, definition)
