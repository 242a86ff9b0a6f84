/*
 * Covers the notes list and note detail: searching, editing and keeping a note, deleting it with
 * its audio, and playback controls. Notes are written straight to the database with insertNote and
 * then reached through the UI, with results checked in the database, the view model's state and
 * the visible text.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class NotesTest : AppTest() {
    @Test fun searchNarrowsTheListNewestFirst() {
        // Increasing createdAt values fix the expected newest-first order.
        insertNote("Budget meeting", transcript = "We agreed on the budget", createdAt = 1_000)
        // Matches "budget" only in its note body, so the search must look beyond titles; "Holiday
        // plans" matches nowhere and must disappear.
        insertNote("Groceries", note = "milk and budget bread", createdAt = 2_000)
        insertNote("Holiday plans", createdAt = 3_000)
        waitShows("Holiday plans")
        type("Search notes", "budget")
        waitFor { !shows("Holiday plans") }
        val titles = rule.onAllNodesWithText("Budget meeting").fetchSemanticsNodes() + rule.onAllNodesWithText("Groceries").fetchSemanticsNodes()
        assertEquals(2, titles.size)
        // Groceries (2_000) comes before Budget meeting (1_000).
        assertEquals(listOf("Groceries", "Budget meeting"), vm.notes.value.map { it.title })
    }

    @Test fun openEditKeepAndGoBack() {
        insertNote("Draft", transcript = "spoken words", note = "old note")
        waitShows("Draft")
        click("Draft")
        waitShows("spoken words")
        // Both fields are found by their current text, so each replacement must target text still
        // on screen.
        rule.onNodeWithText("old note").performTextReplacement("new note")
        rule.onNodeWithText("Draft").performTextReplacement("Final")
        click("Save")
        // Saving is asynchronous, so the database is polled until the new title appears.
        waitFor { notes().single().title == "Final" }
        assertEquals("new note", notes().single().note)
        waitShows("Final")

        click("Keep")
        waitShows("Kept")
        // Keep sets isSaved; the ★ in the list after going back marks that kept note.
        assertTrue(notes().single().isSaved)

        click("Back")
        waitShows("Search notes")
        assertNull(vm.selectedNote.value)
        assertTrue(shows("★"))
    }

    @Test fun deleteRemovesTheNoteAndItsAudio() {
        val audio = audioFile()
        insertNote("Memo", audio = audio)
        waitShows("Memo")
        click("Memo")
        click("Delete")
        waitFor { notes().isEmpty() && vm.selectedNote.value == null }
        // Deleting a note is expected to delete its audio file as well.
        assertFalse(audio.exists())
        waitShows("Search notes")
    }

    @Test fun playPauseSeekAndAMissingFile() {
        val audio = audioFile()
        // Registers a 20_000 ms duration with no preparation delay for this path, so the shadow
        // player can prepare and a seek to 15_000 stays within range.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.absolutePath), ShadowMediaPlayer.MediaInfo(20_000, 0))
        insertNote("Song", audio = audio)
        waitShows("Song")
        click("Song")
        click("Play")
        waitShows("Pause")
        // Advances the looper clock by 2 seconds; at least 1_000 ms of progress is expected.
        idle(2_000)
        assertTrue(vm.playbackState.value.currentPositionMs >= 1_000)
        // The slider's value is in milliseconds, so 15_000f seeks to 15 seconds.
        rule.onNodeWithTag("seek").performSemanticsAction(SemanticsActions.SetProgress) { it(15_000f) }
        assertEquals(15_000, vm.playbackState.value.currentPositionMs)
        click("Pause")
        waitShows("Play")
        assertFalse(vm.playbackState.value.isPlaying)
        click("Play")
        assertTrue(vm.playbackState.value.isPlaying)
        click("Stop")
        assertNull(vm.playbackState.value.playingNoteId)

        // With the file gone, Play is expected to report it rather than start.
        audio.delete()
        click("Play")
        waitShows("The audio file has been deleted")
    }
}
