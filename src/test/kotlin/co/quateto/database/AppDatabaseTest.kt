package co.quateto.database

import androidx.room.Room
import app.chats.entity.Label
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The checked-in Room code: its schema opens and its given queries return what was inserted. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val database = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java, "test.db")
        .allowMainThreadQueries()
        .build()

    /** App starts Koin for each test; the next test's App needs it stopped. */
    @After
    fun close() {
        database.close()
        org.koin.core.context.stopKoin()
    }

    private fun label(id: Long, name: String) =
        Label(id, "tags", name, 3, "#ff0000", DateTime(2026, 1, 2, 3, 4), null, 5)

    @Test
    fun tagsAreFoundByIdAndPropertyAfterInsert() = runBlocking {
        val tags = database.settingDao()
        tags.insert(label(1, "VIP"))
        tags.insert(label(2, "Опт"))

        val found = tags.findSetting(1, "tags")
        assertEquals("VIP", found.name)
        assertEquals(5, found.count)
        assertEquals(DateTime(2026, 1, 2, 3, 4).millis, found.createdAt.millis)
        assertNull(found.updatedAt)
        assertEquals("Опт", tags.findSetting(2, "tags").name)
    }
}
