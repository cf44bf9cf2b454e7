package com.valnoren.receiver

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeUp
import com.valnoren.receiver.security.PairingManager
import com.valnoren.receiver.ui.screens.addScript
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandIns
import java.io.File

/** Android's media store holding two camera photos, as the host's part. */
class CameraPhotos : ContentProvider() {
    /**
     * Lazy because context is null until the provider is attached; the files are IMG_1.jpg of 1000
     * bytes and IMG_2.jpg of 2000 bytes, every byte 7.
     */
    val photos by lazy { (1..2).map { File(context!!.cacheDir, "IMG_$it.jpg").apply { writeBytes(ByteArray(1000 * it) { 7 }) } } }
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * A URI whose last segment is media lists both photos; an item URI lists only the photo with
     * that 1-based id, so .../2 gives IMG_2.jpg.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE)).apply {
            photos.forEachIndexed { i, photo ->
                if (uri.lastPathSegment == "media" || uri.lastPathSegment == "${i + 1}") addRow(arrayOf(i + 1, photo.name, photo.length()))
            }
        }
    /**
     * The id minus one picks the file, so .../1 opens IMG_1.jpg; a non-numeric last segment makes
     * toInt throw.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(photos[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The store is read-only: an insert returns null, and deletes and updates report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MacJobsTest : AppScreenTest() {
    /**
     * Gives each test a fresh Mac home, which the rule removes afterwards.
     */
    @get:Rule
    val macHome = TemporaryFolder()
    private lateinit var mac: StandIns.MacReceiver
    private lateinit var events: Events

    @Before
    fun startMac() {
        // The Mac receives the same server token that PairingManager reads on the tablet.
        mac = StandIns.MacReceiver("127.0.0.2", macHome.root.toPath(), PairingManager(compose.activity).getServerAuthToken())
        mac.start()
        // Opens the event stream that each test reads, using the auth returned by pairMac.
        events = Events(pairMac())
    }

    @After
    fun stopMac() {
        events.close()
        mac.stop()
    }

    /** The next remote_input event of this type, once the trackpad's double-tap timeout has passed. */
    private fun input(type: String): org.json.JSONObject {
        // Advances the test clock past the trackpad's double-tap wait so that a pending single
        // click is sent; events of other types are skipped.
        compose.mainClock.advanceTimeBy(500)
        while (true) events.next("remote_input").let { if (it.getString("type") == type) return it }
    }

    @Test
    fun remoteTrackpadKeysAndTextReachTheMac() {
        compose.onNodeWithText("Remote").performClick()
        compose.onNodeWithText("Trackpad").performTouchInput { click(center) }
        // A single tap is a left click, a double tap a double click, and a long press a right
        // click.
        assertEquals("left", input("click").getString("button"))
        compose.onNodeWithText("Trackpad").performTouchInput { doubleClick(center) }
        assertEquals("double", input("click").getString("button"))
        compose.onNodeWithText("Trackpad").performTouchInput { longClick(center) }
        assertEquals("right", input("click").getString("button"))
        compose.onNodeWithText("Trackpad").performTouchInput { swipe(center, center + Offset(200f, 0f)) }
        // Dragging 200 px to the right gives a positive dx, and swiping up on the scroll strip
        // gives a positive dy.
        assertTrue(input("move").getDouble("dx") > 0)
        compose.onNodeWithText("Scroll").performTouchInput { swipeUp() }
        assertTrue(input("scroll").getDouble("dy") > 0)
        compose.onNodeWithText("Esc").performClick()
        assertEquals("Escape", input("key").getString("key"))
        compose.onNodeWithText("Type on Mac").performTextInput("hello")
        compose.onNodeWithText("Send Text").performClick()
        assertEquals("hello", input("text").getString("text"))
    }

    @Test
    fun mediaCommandsUrlAndRingReachTheMac() {
        compose.onNodeWithText("Remote").performClick()
        compose.onNodeWithText("⏯").performClick()
        assertEquals("play_pause", events.next("media").getString("action"))
        compose.onNodeWithText("Lock Screen").performClick()
        assertEquals("lock_screen", events.next("command").getString("commandId"))
        compose.onNodeWithText("Open URL").performClick()
        compose.onNodeWithText("URL").performTextInput("example.org/a")
        compose.onNodeWithText("Open").performClick()
        assertEquals("https://example.org/a", events.next("open_url_on_mac").getString("url"))
        compose.onNodeWithText("Ring Mac").performClick()
        events.next("ring_mac")
    }

    @Test
    fun homeSendsFilesBacksUpPhotosAndUnlocksTheMac() {
        val file = File(compose.activity.cacheDir, "notes.txt").apply { writeText("for the mac") }
        viewModel.sendFilesToMac(listOf(Uri.fromFile(file)))
        // Sends through the view model directly and waits up to 10 s for completion; the Mac's
        // Downloads folder must then hold exactly this file.
        compose.waitUntil(10000) { viewModel.outgoingTransfer.value?.isCompleted == true }
        val received = File(macHome.root, "Downloads").listFiles()!!.single()
        assertArrayEquals(file.readBytes(), received.readBytes())

        // Registers CameraPhotos under the media store's authority so that the backup finds its
        // two photos.
        Robolectric.setupContentProvider(CameraPhotos::class.java, MediaStore.AUTHORITY)
        compose.onNodeWithText("Back Up Camera Photos").performScrollTo().performClick()
        shows("Successfully synced 2 photos to Mac!")
        assertEquals(listOf(1000L, 2000L), File(macHome.root, "Pictures/Camera").listFiles()!!.map { it.length() }.sorted())

        compose.onNodeWithText("Unlock Mac").performScrollTo().performClick()
        shows("Mac unlocked")
        assertTrue(mac.unlocked)

        // With the Mac stopped, the same send must end in an error within 20 s.
        mac.stop()
        viewModel.sendFilesToMac(listOf(Uri.fromFile(file)))
        compose.waitUntil(20000) { viewModel.outgoingTransfer.value?.error != null }
        shows("Failed to send")
    }

    @Test
    fun sketchIsSavedOnTheMacDesktopAndClipboard() {
        tab("Sketch Pad")
        // A drag across the middle of the screen leaves one finished stroke, which the send
        // buttons need before they are enabled.
        compose.onRoot().performTouchInput { swipe(center, center + Offset(150f, 60f)) }
        compose.onNodeWithText("Save to Mac Desktop").performClick()
        shows("✓ Saved to MacBook Desktop!")
        compose.onNodeWithText("Copy to Mac Clipboard").performClick()
        shows("✓ Copied to Mac Clipboard (Cmd+V)!")
        for (folder in listOf("Desktop", "Clipboard")) {
            val png = File(macHome.root, folder).listFiles()!!.single()
            // A PNG file starts with byte 0x89 followed by the letters PNG, so bytes 1 to 3 are
            // compared.
            assertTrue(png.name.startsWith("Sketch_") && png.readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
        }
    }

    @Test
    fun secondScreenShowsMacFramesAndSendsTouches() {
        tab("Second Screen")
        compose.onNodeWithText("Start Display").performClick()
        compose.waitUntil(10000) { compose.onAllNodes(hasContentDescription("Mac Second Display")).fetchSemanticsNodes().isNotEmpty() }
        // A tap a quarter of the way across and halfway down should reach the Mac as the fractions
        // 0.25 and 0.5, within 0.02.
        compose.onNode(hasContentDescription("Mac Second Display")).performTouchInput { click(Offset(width / 4f, height / 2f)) }
        // Waits until the Mac's first touch coordinate is no longer negative.
        compose.waitUntil(5000) { mac.lastTouch()[0] >= 0 }
        assertEquals(0.25, mac.lastTouch()[0], 0.02)
        assertEquals(0.5, mac.lastTouch()[1], 0.02)
        compose.onNodeWithText("Stop Stream").performClick()
    }

    @Test
    fun scriptsAreAddedAndRunAndAdbConnects() {
        var dialogOpen = true
        // With a blank name, dialogOpen must stay true.
        addScript(viewModel, " ", "echo no", "", { dialogOpen = it })
        assertTrue(dialogOpen)

        tab("Scripts")
        compose.onNodeWithText("Add Script").performClick()
        compose.onNodeWithText("Script Name").performTextInput("Hello")
        compose.onNodeWithText("Mac Terminal Command").performTextInput("echo hi; exit 3")
        // The second Add Script node is the dialog's confirm button; the first is the one that
        // opens the dialog.
        compose.onAllNodesWithText("Add Script")[1].performClick()
        shows("Mac Scripts (1)")
        compose.onNodeWithText("Run").performClick()
        shows("Exit Code: 3")
        shows("hi")

        compose.onNodeWithText("Connect ADB").performClick()
        shows("connected to 127.0.0.1:5555")
        compose.onNodeWithText("Pair Device").performClick()
        compose.onNodeWithText("Pairing Port (e.g. 37123)").performTextInput("port")
        compose.onNodeWithText("6-digit pairing code").performTextInput("123456")
        compose.onNodeWithText("Pair Now").performClick()
        // A non-numeric port is tried first; the field, still holding "port", is then replaced
        // with 37123.
        compose.onNode(hasText("port")).performTextReplacement("37123")
        compose.onNodeWithText("Pair Now").performClick()
        shows("paired with 127.0.0.1:37123")
    }

    @Test
    fun macAddressIsSetInSettingsAndUsed() {
        val otherMac = StandIns.MacReceiver("127.0.0.5", macHome.newFolder().toPath(), null).apply { start() }
        tab("Settings")
        // Matches the editable address field, not the "Current Mac address" text that shows the
        // same address.
        compose.onNode(hasText("127.0.0.2") and hasSetTextAction()).performTextReplacement("127.0.0.5")
        compose.onNodeWithText("Save Mac Address").performClick()
        shows("Current Mac address: 127.0.0.5")
        viewModel.createMacScript("Other", "true", "")
        compose.onNodeWithText("Scripts").performClick()
        shows("Other")
        // The Scripts tab is expected to show the newly saved address alongside the new script.
        shows("127.0.0.5")
        otherMac.stop()
    }
}
