/*
 * Tests turning audio and text into notes through StubServer: importing audio files, checks on
 * format, size and length, fallback when a duration cannot be read, refusals for lack of minutes,
 * importing text, regenerating in another style and language, and combining notes. pickAudio
 * serves a fresh file through AudioProvider, registers its duration with the shadow metadata
 * retriever, confirms the app launches an audio picker and delivers the file's uri as the picker's
 * result. The transcripts ("Received … audio: N bytes, S seconds.") and note texts ("Organised as
 * …") that tests assert on come back from StubServer, so their numbers trace to the file size and
 * duration given here. Minutes are granted through signIn, and remaining minutes are read back
 * from the view model.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class ProcessingTest : AppTest() {
    /**
     * Scoping to a tagged row keeps the same label in another row from matching; scrolling first
     * brings the chip on screen.
     */
    private fun chip(row: String, label: String) =
        rule.onNode(hasText(label) and hasAnyAncestor(hasTestTag(row))).performScrollTo().performClick()

    private fun pickAudio(name: String = "talk.m4a", type: String = "audio/mp4", size: Long = -1, durationMs: String? = "125000") {
        // The uri's authority must match the one the provider is registered under below.
        val uri = Uri.parse("content://com.example.test.audio/$name")
        AudioProvider.file = audioFile()
        AudioProvider.name = name
        AudioProvider.type = type
        AudioProvider.size = size
        // Registered after the static fields are set, so queries see this call's name, type and
        // size.
        Robolectric.setupContentProvider(AudioProvider::class.java, "com.example.test.audio")
        // A null duration registers no metadata; a non-numeric value such as "unknown" tests the
        // fallback.
        durationMs?.let { ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, it) }
        click("Import audio")
        // Takes the picker intent the Import button started, so each pick consumes exactly one
        // launch.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("audio/*", picker.intent.type)
        // Feeds the uri back as a successful pick, as if the user had chosen the file.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun importedAudioIsCopiedAndProcessedWithProgressShown() {
        signIn(minutes = 5)
        pickAudio()
        waitFor { rule.onAllNodesWithTag("progress").fetchSemanticsNodes().isNotEmpty() }
        // 1000 bytes is audioFile's default size and 125 seconds comes from the 125000 ms
        // duration.
        waitShows("Received audio/mp4 audio: 1000 bytes, 125 seconds.")
        waitFor { rule.onAllNodesWithTag("progress").fetchSemanticsNodes().isEmpty() }
        val note = notes().single()
        assertTrue(note.audioPath!!.endsWith(".m4a"))
        assertEquals(125L, note.durationSec)
        // 5 minutes minus 2 left means 3 minutes charged for 125 seconds.
        assertEquals(2, vm.trialMinutes.value)
    }

    @Test fun importedAudioIsRefusedForFormatSizeAndLength() {
        signIn(minutes = 5)
        // Each call changes one property: first the type and name, then a size of 31 MiB above the
        // 30 MB cap, then 700000 ms, which is 700 seconds and over the 10-minute cap.
        pickAudio(name = "notes.txt", type = "text/plain")
        waitShows("导入音频失败: 仅支持 mp3, m4a, wav 格式的音频文件！")
        pickAudio(size = 31L * 1024 * 1024)
        waitShows("导入音频失败: 音频文件大小超出限制，当前最大支持 30MB。")
        pickAudio(durationMs = "700000")
        waitShows("导入音频失败: 音频时长超出限制，当前最大支持 10 分钟。")
        // None of the three refused imports may leave a note behind.
        assertTrue(notes().isEmpty())
    }

    /**
     * The method-level Config adds CountingRetriever to the shadows, so its counter sees this
     * test's retriever.
     */
    @Test @Config(shadows = [CountingRetriever::class])
    fun unreadableDurationFallsBackToAMinuteAndReleasesTheRetriever() {
        signIn(minutes = 5)
        pickAudio(durationMs = "unknown")
        waitFor { rule.onAllNodesWithTag("progress").fetchSemanticsNodes().isNotEmpty() }
        waitFor { rule.onAllNodesWithTag("progress").fetchSemanticsNodes().isEmpty() }
        // An unreadable duration is expected to become 60 seconds, and the retriever is released
        // exactly once.
        assertEquals(60L, notes().single().durationSec)
        assertEquals(1, CountingRetriever.released)
    }

    @Test fun processingWithoutMinutesWritesTheRefusalIntoTheNote() {
        signIn(minutes = 0)
        pickAudio()
        // Even with no minutes a note is saved, with the server's refusal written into its body.
        waitFor { notes().singleOrNull()?.note?.contains("No trial minutes left") == true }
        // The view model's error is expected to start with the Chinese prefix asserted here, and
        // processing must be over.
        assertTrue(vm.processingError.value!!.startsWith("AI整理遇到超时"))
        assertFalse(vm.isProcessing.value)
    }

    @Test fun importedTextBecomesAnOrganisedNoteAndBlankTextDoesNothing() {
        signIn(minutes = 5)
        click("Import text")
        // OK with an empty field; after 500 ms of looper time no note may exist.
        click("OK")
        idle(500)
        assertTrue(notes().isEmpty())
        click("Import text")
        type("Paste text", "First point. Second point!")
        click("OK")
        waitShows("Organised as a clean logical notes layout", substring = true)
        val note = notes().single()
        assertEquals("First point. Second point!", note.transcript)
        // Each sentence of the pasted text is expected to end up as its own bullet line.
        assertTrue(note.note.endsWith("\n- First point.\n- Second point!"))
        assertEquals(note.id, vm.selectedNote.value?.id)
    }

    @Test fun regenerateMakesANewNoteInTheChosenStyleAndLanguage() {
        signIn(minutes = 5)
        insertNote("Meeting", transcript = "We met today. We agreed on the budget.")
        waitShows("Meeting")
        click("Meeting")
        // The inserted note is "standard" in "en"; choosing List and French must change both for
        // the regenerated note.
        chip("regen_style", "List")
        chip("regen_lang", "French")
        rule.onNode(hasText("List") and hasAnyAncestor(hasTestTag("regen_style"))).assertIsSelected()
        rule.onNodeWithText("Regenerate").performScrollTo().performClick()
        waitShows("We met today. We agreed")
        val regenerated = notes().single { it.title != "Meeting" }
        assertEquals(regenerated.id, vm.selectedNote.value?.id)
        assertEquals("list", regenerated.style)
        assertEquals("fr", regenerated.language)
        assertTrue(regenerated.note.startsWith("Organised as a neat bulleted key takeaways list with subheadings for logically separated topics in fr:"))
        // Regenerating keeps the original and adds a second note, which becomes the selected one.
        assertEquals(2, notes().size)
    }

    @Test fun regenerateWithoutTranscriptReprocessesTheAudioAndFailuresAreShown() {
        // One minute covers exactly one processing run, so the second regenerate below must be
        // refused.
        signIn(minutes = 1)
        val note = insertNote("Voice", audio = audioFile(300))
        waitShows("Voice")
        click("Voice")
        rule.onNodeWithText("Regenerate").performScrollTo().performClick()
        // With no transcript, regenerate reprocesses the audio: 300 bytes from audioFile(300) and
        // 5 seconds from insertNote's fixed durationSec, updating the same note.
        waitFor { notes().single().transcript == "Received audio/mp4 audio: 300 bytes, 5 seconds." }
        assertEquals(note.id, vm.selectedNote.value?.id)

        // Gives the note a transcript, so the next regenerate works from text and is refused for
        // lack of minutes.
        vm.updateNoteContent(note.id, "Voice", "", "Some words.")
        waitShows("Some words.")
        rule.onNodeWithText("Regenerate").performScrollTo().performClick()
        waitShows("Regeneration failed: No trial minutes left")
        // The failed regenerate must not add a note.
        assertEquals(1, notes().size)
    }

    @Test fun combineMakesASuperSummaryOfTheCheckedNotes() {
        signIn(minutes = 5)
        insertNote("Monday", transcript = "Call the bank.", createdAt = 1_000)
        insertNote("Tuesday", transcript = "Pay the rent.", createdAt = 2_000)
        waitShows("Tuesday")
        // Checks both notes' toggles before combining.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        click("Combine")
        waitShows("✨ SuperSummary:", substring = true)
        val combined = notes().first()
        assertEquals(combined.id, vm.selectedNote.value?.id)
        // Transcripts are joined newest first, Tuesday (2_000) before Monday (1_000), and the
        // durations add up: 5 + 5 = 10 seconds.
        assertEquals("Pay the rent.\n\nCall the bank.", combined.transcript)
        assertEquals(10L, combined.durationSec)
    }
}

/** Counts the releases of the metadata retriever. */
@Implements(MediaMetadataRetriever::class)
class CountingRetriever : ShadowMediaMetadataRetriever() {
    /**
     * Static, so the test can read the count after the app's retriever is gone; it is never reset.
     */
    companion object { var released = 0 }

    @Implementation
    protected fun release() {
        released++
    }
}
