/*
 * Owns the screen's ImportantDataSource and resets it when the view model is cleared.
 */
package app.important2

import app.important.ImportantDataSource
import app.navigation.TaggedCoroutineHost

class ImportantViewModel : TaggedCoroutineHost() {
  val store = ImportantDataSource()

  override fun onCleared() {
    store.reset()
  }
}
