/*
 * Holds the search query shared between feed tabs and pages.
 */
package app.feed3

import androidx.lifecycle.MutableLiveData
import app.navigation.TaggedCoroutineHost

class FeedViewModel : TaggedCoroutineHost() {
    val searchQuery = MutableLiveData<String>()
}
