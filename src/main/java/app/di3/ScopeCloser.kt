package app.di3

import app.navigation.TaggedCoroutineHost

// Releases the scoped object when its scope is closed
object ScopeCloser: (TaggedCoroutineHost?) -> Unit by ({
    /**
     * Null means the view model was never created, so nothing to clear.
     */
    it?.cancelAll()
})
