/*
 * Declares the tag feature's Koin bindings: one singleton deeplink navigator under a named
 * qualifier and four view-model factories. Each factory reads its constructor arguments from the
 * caller's parameters by position, so callers must pass them in the listed order and types.
 */
package tags

import app.tags.attached.AttachedTagsViewModel
import app.tags.available.AvailableTagsViewModel
import com.belbero.model.tag.TagPropertyId
import app.navigation.DeeplinkNavigator
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import app.tags.screen.TagViewModel
import app.tags.screen2.TagsViewModel

internal object TagsModuleDefinition : (Module) -> Unit {

    override fun invoke(module: Module) {
        // Naming the singleton keeps it apart from any other DeeplinkNavigator binding.
        val tagsKey = named("tags")

        // Deeplink navigator
        module.single<DeeplinkNavigator>(tagsKey) {
            TagDeeplinkHandler()
        }

        // ViewModels, built from positional parameters
        module.factory<AttachedTagsViewModel> { params ->
            AttachedTagsViewModel(
                propertyId = params.elementAt(0, TagPropertyId::class),
                entityId = params.elementAt(1, Long::class),
                initialIds = params.elementAt(2, List::class),
            )
        }
        // Expects four parameters: the property id, the account Long, the excluded id list and the
        // attaching flag.
        module.factory<AvailableTagsViewModel> { params ->
            AvailableTagsViewModel(
                propertyId = params.elementAt(0, TagPropertyId::class),
                accountId = params.elementAt(1, Long::class),
                excludedIds = params.elementAt(2, List::class),
                attaching = params.elementAt(3, Boolean::class)
            )
        }
        module.factory<TagsViewModel> { params ->
            TagsViewModel(
                propertyId = params.elementAt(0, TagPropertyId::class),
            )
        }
        // Only the third parameter may be left out: if it is missing or is not a String,
        // defaultName becomes the empty string.
        module.factory<TagViewModel> { params ->
            TagViewModel(
                propertyId = params.elementAt(0, TagPropertyId::class),
                tagId = params.elementAt(1, Long::class),
                defaultName = (params.values.getOrNull(2) as? String).orEmpty(),
            )
        }
    }
}
