package app.gallery

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.chat.item.MessageImageAttachItem
import co.quateto.gallery.GalleryActivity
import co.quateto.gap.R
import com.liulishuo.okdownload.OkDownload
import messenger.openChat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The gallery: tapping an image in a chat opens the chat's images at it; the download offers the file to be saved. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class GalleryTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aTappedImageOpensInTheGalleryAndDownloads() {
        // On a device OkDownload's provider hands it the context; Robolectric runs no providers.
        runCatching { OkDownload.setSingletonInstance(OkDownload.Builder(RuntimeEnvironment.getApplication()).build()) }
        val app = openChat("Фото с выставки")
        val list = app.activity.findViewById<RecyclerView>(R.id.list)
        val image = app.waitFor("the second image") {
            app.idle()
            app.views(list).mapNotNull { list.findContainingViewHolder(it) }.firstOrNull { holder ->
                (ItemAdapter.getHolderItem(holder) as? MessageImageAttachItem)?.task?.message?.id == 32002L
            }?.let { (it as MessageImageAttachItem.ImageAttachHolder).image }
        }
        image.performClick()
        app.idle()

        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
        app.waitFor("the tapped image's text") {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            gallery.findViewById<TextView>(R.id.f)?.takeIf { it.isShown && it.text.toString() == "Посетители у стенда" }
        }

        gallery.findViewById<Toolbar>(R.id.i).menu.performIdentifierAction(R.id.e, 0)
        // The file is downloaded, then offered for "Save as" under its own type.
        val saveAs = app.waitFor("the save-as dialog after the download") { shadowOf(gallery).nextStartedActivity }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "image/png", saveAs.action to saveAs.type)
        // Its neighbours have come in on both sides, and the tapped one is still the page shown.
        assertEquals(3, gallery.findViewById<RecyclerView>(R.id.h).adapter!!.itemCount)
        assertEquals("Посетители у стенда", gallery.findViewById<TextView>(R.id.f).text.toString())
    }
}
