package app.calls2

import android.content.SharedPreferences
import androidx.core.content.edit
import co.quateto.core.model.email.InboxFilter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class InboxFilterStore(
    private val preferences: SharedPreferences,
    private val gson: Gson
) {
    /**
     * Returns null when nothing is saved. Malformed stored JSON makes Gson throw, and nothing here
     * catches it.
     */
    fun loadInboxFilter(): InboxFilter? {
        val json = preferences.getString("KEY_INBOX_FILTER", null)
        if (json != null) {
            return gson.fromJson(json, inboxFilterType)
        }
        return null
    }

    fun saveInboxFilter(filter: InboxFilter) {
        preferences.edit {
            putString("KEY_INBOX_FILTER", gson.toJson(filter, inboxFilterType))
        }
    }

    companion object {
        private val inboxFilterType: Type = object : TypeToken<InboxFilter>() {}.type
    }
}
