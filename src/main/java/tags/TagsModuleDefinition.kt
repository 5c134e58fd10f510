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
        // The qualifier keeps this navigator apart from other DeeplinkNavigator singletons in the
        // graph.
        val tagsKey = named("tags")

        // Deeplink navigator
        module.single<DeeplinkNavigator>(tagsKey) {
            TagDeeplinkHandler()
        }

        // ViewModels, built from positional parameters
        module.factory<AttachedTagsViewModel> { params ->
            AttachedTagsViewModel(
                parentType = params.elementAt(0, TagPropertyId::class),
                primaryId = params.elementAt(1, Long::class),
                selected = params.elementAt(2, List::class),
            )
        }
        // Arguments are read by index, so callers must pass them in exactly this order. The List
        // is unchecked, so element types are not verified here.
        module.factory<AvailableTagsViewModel> { params ->
            AvailableTagsViewModel(
                parentType = params.elementAt(0, TagPropertyId::class),
                primaryId = params.elementAt(1, Long::class),
                availableIds = params.elementAt(2, List::class),
                startMultiSelected = params.elementAt(3, Boolean::class)
            )
        }
        module.factory<TagsViewModel> { params ->
            TagsViewModel(
                tagPropertyId = params.elementAt(0, TagPropertyId::class),
            )
        }
        // Order is tagPropertyId, primaryId, initialText. A wrong type at an index fails only when
        // the ViewModel is resolved.
        module.factory<TagViewModel> { params ->
            TagViewModel(
                tagPropertyId = params.elementAt(0, TagPropertyId::class),
                primaryId = params.elementAt(1, Long::class),
                initialText = params.elementAt(2, String::class),
            )
        }
    }
}
