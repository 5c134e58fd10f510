/*
 * Returns the id of the IdToken store's current value.
 */
package app.di2

import app.datastore.AppDataStore
import com.belbero.model.bootstrap.IdToken

fun AppDataStore<IdToken>.tokenId() =
        value.id
