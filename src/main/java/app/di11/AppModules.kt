/*
 * Koin module wiring for the gallery: a view model built from an attachment id and chat id, and a
 * deeplink navigator registered under the "gallery" qualifier.
 */
package app.di11

import app.di.quatetoViewModel
import app.gallery2.GalleryViewModel
import app.navigation.DeeplinkNavigator
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val appModule = module {
	// Parameters are taken by position, so callers must pass the attachment id first and the chat
	// id second.
	quatetoViewModel { (attachmentId: Long, chatId: Long) ->
		GalleryViewModel(
			imageId = attachmentId,
			chatId = chatId
		)
	}
	single<DeeplinkNavigator>(named("gallery")) {
		GalleryDeeplinkHandler()
	}
}

fun getAppModule(): Module {
	return appModule
}
