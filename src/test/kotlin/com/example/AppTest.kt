/*
 * Base class shared by every UI test: it launches MainActivity under Robolectric with a fixed
 * screen size and ShadowMicrophone, and gives tests helpers to drive and inspect it. A rule chain
 * first grants the microphone (unless a subclass opts out) and clears the cached view model
 * factory, and only then lets the compose rule start the activity. Each test then resets
 * StubServer and points the view model at it, and afterwards closes and forgets the database
 * singleton. Helpers advance the main looper's clock instead of sleeping, so timers and flows
 * observed on the main thread move forward deterministically while IO threads run in real time.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.AppDatabase
import com.example.data.Note
import com.example.stubs.ShadowMicrophone
import com.example.stubs.StubServer
import com.example.ui.NoteViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts MainActivity with the microphone granted, the app pointed at the server stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowMicrophone::class])
abstract class AppTest(private val micGranted: Boolean = true) {
    /**
     * Launches MainActivity; vm and the UI helpers all go through this rule's activity.
     */
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Runs before the activity is created, because RuleChain places it outside the compose rule.
     */
    private val grant = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Granted on the shadow application before launch; RecordingPermissionTest passes
                // false so the permission stays absent.
                if (micGranted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                // The view model factory is a process-wide singleton: drop the one holding an earlier test's application.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
                base.evaluate()
            }
        }
    }

    /**
     * Order matters: the permission and the factory reset must happen before the compose rule
     * creates the activity and its view model.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(grant).around(rule)

    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * ViewModelProvider returns the instance cached in the activity's store, so repeated calls see
     * the same view model the UI uses.
     */
    val vm: NoteViewModel get() = ViewModelProvider(rule.activity)[NoteViewModel::class.java]
    /**
     * Fetched through getDatabase on each use, so it follows whatever instance the INSTANCE field
     * holds.
     */
    val dao get() = AppDatabase.getDatabase(app).noteDao()

    /**
     * Runs after the rules, so the activity and view model already exist; the reset clears
     * accounts, grants and feedback left by an earlier test.
     */
    @Before fun pointAtStandIn() {
        StubServer.reset()
        vm.updateVpsUrl(StubServer.url)
    }

    /**
     * Closing alone would leave a closed database in the static field for the next test; nulling
     * it lets getDatabase return a different instance.
     */
    @After fun closeDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Runs the main looper (its clock included) until the condition holds; IO work runs on its own threads. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The timeout is measured in wall-clock time, while each pass advances the looper clock by
        // 50 ms.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            // The short real sleep gives background IO threads time to finish before the next
            // check.
            Thread.sleep(20)
        }
    }

    /**
     * Advances the looper clock by ms at once, running every task due in that span; recording
     * timers and playback position rely on it.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Counts matches instead of asserting one, so it returns false rather than failing when the
     * text is absent or appears more than once.
     */
    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    fun waitShows(text: String, substring: Boolean = false) = waitFor { shows(text, substring) }
    /**
     * onNodeWithText needs exactly one match, so this fails if the label appears twice or not at
     * all.
     */
    fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Appends to the field's existing text, unlike performTextReplacement used elsewhere.
     */
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * Blocks for the DAO flow's first emission, giving the current table contents.
     */
    fun notes(): List<Note> = runBlocking { dao.getAllNotes().first() }

    /** Registers and signs in through the view model; the grant is the stand-in's, a test's own call. */
    fun signIn(email: String = "ann@example.com", minutes: Int = 0, isPro: Boolean = false) {
        // The flag is shared by both steps and reset between them; the failure callbacks fail the
        // test with the server's message.
        var done = false
        vm.executeRegister(email, "secret", null, { done = true }, { fail(it) })
        waitFor { done }
        // The grant comes after registration, when the account exists, and before login, so the
        // session starts with these minutes; only pro accounts get an expiry date.
        StubServer.grant(email, minutes, isPro, if (isPro) "2027-01-31" else null)
        done = false
        vm.executeLogin(email, "secret", { done = true }, { fail(it) })
        waitFor { done }
    }

    /**
     * Writes straight through the DAO, bypassing the view model; durationSec is always 5, language
     * "en" and style "standard", numbers later tests rely on.
     */
    fun insertNote(title: String, transcript: String = "", note: String = "", audio: File? = null, createdAt: Long = System.currentTimeMillis()): Note {
        val n = Note(title = title, transcript = transcript, note = note, audioPath = audio?.absolutePath, durationSec = 5, createdAt = createdAt, language = "en", style = "standard")
        // insert returns the new row id as a Long; the copy carries it as the Int id.
        return n.copy(id = runBlocking { dao.insert(n) }.toInt())
    }

    /**
     * nanoTime keeps names unique within a test; the default 1000 bytes is the size later seen in
     * "1000 bytes" transcripts.
     */
    fun audioFile(bytes: Int = 1000) = File(app.filesDir, "audio_notes/test_${System.nanoTime()}.m4a").apply {
        parentFile?.mkdirs()
        // Byte i holds i truncated to a byte, so contents wrap every 256 bytes.
        writeBytes(ByteArray(bytes) { it.toByte() })
    }
}

/** A document provider for the audio picker: it serves one file under the name, type and size it is given. */
class AudioProvider : ContentProvider() {
    /**
     * Static so a test can configure the instance Robolectric creates; values persist until the
     * next pickAudio overwrites them.
     */
    companion object {
        var file: File? = null
        var name = "talk.m4a"
        var type = "audio/mp4"
        /**
         * A negative size means the file's real length is reported.
         */
        var size = -1L
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = type
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // One row; with no explicit size, file must be set or the !! throws.
            addRow(arrayOf<Any>(name, if (size >= 0) size else file!!.length()))
        }
    /**
     * Always opens read-only, whatever mode is requested.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The provider accepts no writes: inserts yield null, updates and deletes change 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
