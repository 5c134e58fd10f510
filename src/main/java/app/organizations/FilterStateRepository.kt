package app.organizations

import android.content.SharedPreferences
import androidx.core.content.edit
import co.quateto.core.model.ClientListType
import co.quateto.core.model.TagOption
import com.belbero.model.tag.Tag
import com.google.gson.Gson

/**
 * Saves the clients list filter (list type and tag) as JSON under a single preferences key.
 */
class FilterStateRepository(
    private val preferences: SharedPreferences,
    private val gson: Gson
) {
    // TagOption is sealed, so only the list type and the tag (null for all tags) are stored
    private class PersistableFilter(val listType: ClientListType, val tag: Tag?)

    /**
     * The saved filter, or null when nothing has been saved yet.
     */
    val filter: ClientsDataSource.Filter?
        get() = preferences.getString(KEY_CLIENTS_FILTER, null)
            ?.let { gson.fromJson(it, PersistableFilter::class.java) }
            ?.let { ClientsDataSource.Filter(it.listType, it.tag?.let(TagOption::Selected) ?: TagOption.all) }

    /**
     * Overwrites any earlier saved filter.
     */
    fun saveFilter(filter: ClientsDataSource.Filter) {
        val tag = (filter.tagOption as? TagOption.Selected)?.tag
        preferences.edit {
            putString(KEY_CLIENTS_FILTER, gson.toJson(PersistableFilter(filter.clientListType, tag)))
        }
    }

    private companion object {
        const val KEY_CLIENTS_FILTER = "KEY_CLIENTS_FILTER"
    }
}
