package app.player

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import app.media.AudioPlayerComponent
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.belbero.player.PlayerView
import com.liulishuo.okdownload.OkDownload
import com.masoudss.lib.WaveformSeekBar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.ByteArrayOutputStream
import java.time.Duration

/*
 * Robolectric stands in for the system's media-session service with a proxy that does nothing: a
 * session's metadata never reaches its controllers (they read null), and their transport controls
 * never reach the session. The three shadows below do what the system does on a device.
 */

/** A session's metadata, kept for the controllers of its token and handed to their callbacks. */
@Implements(MediaSession::class)
class RoutedMediaSession : ShadowMediaSession() {
    @RealObject
    lateinit var session: MediaSession

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        sessions[session.sessionToken] = session
        metadataOf[session.sessionToken] = metadata
        controllers.filter { it.controller.sessionToken == session.sessionToken }.forEach { shadow ->
            shadow.callbacks.forEach { Handler(Looper.getMainLooper()).post { it.onMetadataChanged(metadata) } }
        }
    }

    companion object {
        val sessions = mutableMapOf<MediaSession.Token, MediaSession>()
        val metadataOf = mutableMapOf<MediaSession.Token, MediaMetadata?>()
        val controllers = mutableListOf<RoutedMediaController>()
    }
}

/** A controller reads its session's metadata. */
@Implements(MediaController::class)
class RoutedMediaController : ShadowMediaController() {
    @RealObject
    lateinit var controller: MediaController

    @Implementation
    override fun getMetadata(): MediaMetadata? = RoutedMediaSession.metadataOf[controller.sessionToken]

    @Implementation
    override fun registerCallback(callback: MediaController.Callback, handler: Handler?) {
        super.registerCallback(callback, handler)
        RoutedMediaSession.controllers += this
    }
}

/** Robolectric's audio track takes what it is given as played at once; a device's plays it in real time. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    lateinit var track: AudioTrack
    private var playedMs = 0L
    private var last = 0L

    @Implementation
    override fun play() {
        last = SystemClock.uptimeMillis()
        super.play()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - last
        last = now
        return minOf(super.getPlaybackHeadPosition(), (playedMs * track.sampleRate / 1000).toInt())
    }
}

/** A controller's transport controls reach its session's callback, as from the system's session service. */
@Implements(MediaController.TransportControls::class)
class RoutedTransportControls {
    @RealObject
    lateinit var controls: MediaController.TransportControls

    private fun send(name: String, vararg args: ReflectionHelpers.ClassParameter<*>) {
        val token = ReflectionHelpers.getField<MediaController>(controls, "this$0").sessionToken
        val stub = ReflectionHelpers.getField<Any>(RoutedMediaSession.sessions.getValue(token), "mCbStub")
        ReflectionHelpers.callInstanceMethod<Any>(stub, name, from(String::class.java, RuntimeEnvironment.getApplication().packageName),
            from(Int::class.javaPrimitiveType, Process.myPid()), from(Int::class.javaPrimitiveType, Process.myUid()), *args)
    }

    @Implementation fun play() = send("onPlay")
    @Implementation fun pause() = send("onPause")
    @Implementation fun fastForward() = send("onFastForward")
    @Implementation fun rewind() = send("onRewind")
    @Implementation fun seekTo(position: Long) = send("onSeekTo", from(Long::class.javaPrimitiveType, position))
    @Implementation fun playFromUri(uri: Uri, extras: Bundle?) = send("onPlayFromUri", from(Uri::class.java, uri), from(Bundle::class.java, extras))
}

/** The call-record player: play, pause, seek and ±5 s through the player, the download of the record, and a message's inline player. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaSession::class, RoutedMediaController::class, RoutedTransportControls::class, PacedAudioTrack::class])
class PlayDialogTest {

    /** The player's service is created and bound as on a device (Robolectric binds none unless told). */
    @Before
    fun bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true")
    }

    @After
    fun stopKoin() {
        // The app lets its player go: with no client bound, the service is destroyed and its player released.
        runBlocking { org.koin.core.context.GlobalContext.get().get<AudioPlayerComponent>().unbind() }
        shadowOf(Looper.getMainLooper()).idle()
        // FileProvider keeps the folders of its first use for the process; each test has its own folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        co.quateto.gap.AppDriver.end()
        System.clearProperty("robolectric.bindRealServices")
        RoutedMediaSession.sessions.clear()
        RoutedMediaSession.metadataOf.clear()
        RoutedMediaSession.controllers.clear()
    }

    /** Waits as [AppDriver.waitFor] does while the clock runs on, as the player's own loop needs. */
    private fun <T : Any> AppDriver.play(what: String, condition: () -> T?): T =
        waitFor(what) { ShadowSystemClock.advanceBy(Duration.ofMillis(20)); condition() }

    /** Whether the button shows [icon]; null while it does not. */
    private fun ImageButton.shows(icon: Int) = (shadowOf(drawable).createdFromResId == icon).takeIf { it }

    /** Opens the recorded call's sheet in the leads tab and its "listen" entry: the player, once it plays. */
    private fun AppDriver.openPlayer(): Dialog {
        paidPlan("calls")
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        activity.findViewById<View>(R.id.menu_main_item_leads).performClick()
        idle()
        var row: View = waitFor("the recorded call") { withText("+74950000000") }
        while ((row.parent as View) !is RecyclerView) row = row.parent as View
        row.performClick()
        idle()
        tap(activity.getString(R.string.listen_recording))
        val dialog = waitFor("the player") { ShadowDialog.getLatestDialog()?.takeIf { it.findViewById<View>(R.id.play_button) != null } }
        play("the record playing") { dialog.findViewById<View>(R.id.player_view).takeIf { it.isShown } }
        return dialog
    }

    @Test
    fun theRecordPlaysPausesAndSeeks() {
        val app = AppDriver()
        val dialog = app.openPlayer()
        val play = dialog.findViewById<ImageButton>(R.id.play_button)
        val position = dialog.findViewById<TextView>(R.id.current_position_text)
        // It plays at once, for the record's own length (the call's 21 s until the file is read).
        app.play("playing") { play.shows(R.drawable.ic_pause) }
        app.play("the record's length") { dialog.findViewById<TextView>(R.id.max_position_text).text.takeIf { it == "0:06" } }
        play.performClick()
        app.play("paused") { play.shows(R.drawable.ic_play) }
        play.performClick()
        app.play("playing again") { play.shows(R.drawable.ic_pause) }

        dialog.findViewById<View>(R.id.fast_forward_button).performClick()
        app.play("5 s on") { position.text.takeIf { it == "0:05" } }
        dialog.findViewById<View>(R.id.rewind_button).performClick()
        app.play("5 s back") { position.text.takeIf { it == "0:00" } }
        // The user drags the seek bar to 0:03 (as TalkBack's "set progress" does).
        dialog.findViewById<SeekBar>(R.id.position_seekbar)
            .performAccessibilityAction(android.R.id.accessibilityActionSetProgress, bundleOf(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE to 3f))
        val player = org.koin.core.context.GlobalContext.get().get<AudioPlayerComponent>()
        app.play("the player at 0:03") { runBlocking { player.playerState() }?.position?.takeIf { it in 3000..3999 } }
    }

    @Test
    fun theRecordDownloadsAndIsSavedWhereTheUserChooses() {
        // On a device OkDownload's provider hands it the context; Robolectric runs no providers.
        runCatching { OkDownload.setSingletonInstance(OkDownload.Builder(RuntimeEnvironment.getApplication()).build()) }
        val app = AppDriver()
        val dialog = app.openPlayer()
        dialog.findViewById<View>(R.id.share_button).performClick()
        val saveAs = app.play("the save-as dialog after the download") { shadowOf(app.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "audio/mpeg", saveAs.action to saveAs.type)
        // The user picks where to save it: the downloaded record is written there.
        val target = Uri.parse("content://documents/saved-record")
        val saved = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(target, saved)
        shadowOf(app.activity).receiveResult(saveAs, Activity.RESULT_OK, Intent().setData(target))
        app.play("the saved record") { saved.takeIf { it.size() > 44 } }
        assertEquals("RIFF", saved.toByteArray().copyOf(4).decodeToString())
    }

    @Test
    fun aMessagesAudioPlaysInline() {
        runCatching { OkDownload.setSingletonInstance(OkDownload.Builder(RuntimeEnvironment.getApplication()).build()) }
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_discussions).performClick()
        app.idle()
        app.tapRow("Запись разговора", nested = true)
        val player = app.waitFor("the message's player") { app.views().filterIsInstance<PlayerView>().firstOrNull { it.isShown } }
        val button = player.findViewById<ImageButton>(R.id.playPauseButton)
        val wave = player.findViewById<WaveformSeekBar>(R.id.audioWave)
        // Once the file is downloaded its waveform shows (its samples, not the placeholder's 26; the app
        // reads none back, so the view's own field is looked at), and a tap plays it.
        val samples = WaveformSeekBar::class.java.getDeclaredField("sample").apply { isAccessible = true }
        app.play("the downloaded waveform") { (samples.get(wave) as IntArray).takeIf { it.size > 26 } }
        button.performClick()
        app.play("playing") { button.shows(R.drawable.ic_pause) }
        app.play("the waveform following the record") { wave.progress.takeIf { it >= 1f } }
        button.performClick()
        app.play("paused") { button.shows(R.drawable.ic_play) }
    }
}
