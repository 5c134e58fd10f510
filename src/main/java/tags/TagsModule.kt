/*
 * Builds the tag feature's Koin module once from TagsModuleDefinition and hands it out through
 * getTagsModule.
 */
package tags

import org.koin.dsl.module

private val tagsModule = module(moduleDeclaration = TagsModuleDefinition)

fun getTagsModule() = tagsModule
