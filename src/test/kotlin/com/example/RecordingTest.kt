/*
 * Tests recording from the UI with ShadowMicrophone: pause and resume, processing into a note, a
 * refused recording that keeps its audio, refusals for no minutes or a too-short take, cancelling,
 * and the free and VIP length limits. idle advances the main looper's clock so the recording timer
 * and auto-stop fire without real waiting. Results are checked through the view model's recording
 * state, notes in the database, toasts and rec_ files in the cache directory.
 */
package com.example

import android.Manifest
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.stubs.StubServer
import com.example.ui.RecordingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RecordingTest : AppTest() {
    /**
     * listFiles can return null, hence orEmpty; only files whose names start with "rec_" count.
     */
    private fun cacheRecordings() = app.cacheDir.listFiles { f -> f.name.startsWith("rec_") }.orEmpty()

    @Test fun recordPauseResumeStopMakesAProcessedNote() {
        signIn(minutes = 5)
        click("Record")
        waitShows("Pause")
        // 1.5 seconds recorded before pausing and 1 second after resuming count as 2 whole
        // seconds; the paused span adds nothing.
        idle(1500)
        rule.onNodeWithTag("timer").assertExists()
        rule.onNodeWithTag("levels").assertExists()
        click("Pause")
        assertEquals(RecordingState.Paused, vm.recordingState.value)
        click("Resume")
        idle(1000)
        assertEquals(2L, vm.recordingDuration.value)
        click("Stop")
        waitFor { shows("Received audio/mp4 audio:", substring = true) }
        val note = notes().single()
        assertEquals(vm.selectedNote.value?.id, note.id)
        assertTrue(note.transcript.endsWith("bytes, 2 seconds."))
        assertTrue(note.note.startsWith("Organised as a clean logical notes layout"))
        // More than 8 bytes means the audio file holds more than an empty header.
        assertTrue(java.io.File(note.audioPath!!).length() > 8)
        // 5 minutes minus one charged for a 2-second recording leaves 4.
        assertEquals(4, vm.trialMinutes.value)
    }

    @Test fun aRecordingWhoseProcessingIsRefusedKeepsItsAudioForRegenerate() {
        signIn(minutes = 1)
        click("Record")
        idle(1500)
        // The minutes are removed on the server mid-recording, so processing at Stop is refused.
        StubServer.grant("ann@example.com", trialMinutes = 0)
        click("Stop")
        waitFor { notes().singleOrNull()?.note?.contains("No trial minutes left") == true }
        // The refused note keeps its audio but has an empty transcript, which is what makes
        // regenerate reprocess the audio once minutes return.
        assertEquals("", notes().single().transcript)
        StubServer.grant("ann@example.com", trialMinutes = 1)
        rule.onNodeWithText("Regenerate").performScrollTo().performClick()
        waitFor { notes().single().transcript.startsWith("Received audio/mp4 audio:") }
    }

    @Test fun refusedWithoutMinutesInTheChosenLanguageAndTooShortUnderASecond() {
        signIn(minutes = 0)
        // Switching the UI to Chinese changes the labels, so the Record and Close buttons are
        // found by their Chinese text and the refusal is shown in Chinese.
        vm.uiLanguage.value = "zh"
        click("录音")
        waitShows("试用时长已用完，请升级 VIP")
        assertEquals(RecordingState.Idle, vm.recordingState.value)
        click("关闭")
        // Closing the dialog must clear processingError before the next part runs.
        waitFor { vm.processingError.value == null }

        vm.uiLanguage.value = "en"
        StubServer.grant("ann@example.com", trialMinutes = 5)
        // The view model only learns of the new grant through this refresh.
        vm.executeRefreshVipStatus({}, {})
        waitFor { vm.trialMinutes.value == 5 }
        click("Record")
        // Stop straight after Record, with no clock advance, gives a recording under one second.
        click("Stop")
        waitShows("Recording too short: record at least 1 second")
        assertTrue(notes().isEmpty())
    }

    @Test fun cancelLeavesNoNoteAndNoCacheFile() {
        signIn(minutes = 5)
        click("Record")
        idle(2000)
        // Recording keeps exactly one rec_ file in the cache until it is stopped or cancelled.
        assertEquals(1, cacheRecordings().size)
        click("Cancel")
        waitShows("Record")
        idle(1000)
        // After Cancel and a second of looper time, no rec_ file and no note remain.
        assertEquals(0, cacheRecordings().size)
        assertTrue(notes().isEmpty())
    }

    @Test fun freeRecordingStopsAtTenMinutesAndVipAtThirty() {
        signIn(minutes = 20)
        click("Record")
        // 620_000 ms passes the 10-minute (600_000 ms) free limit, so recording is expected to
        // stop itself and show the Chinese free-limit toast.
        idle(620_000)
        assertEquals(RecordingState.Idle, vm.recordingState.value)
        assertEquals("已达到免费用户最长 10 分钟录音限制！", ShadowToast.getTextOfLatestToast())
        waitFor { notes().singleOrNull()?.transcript?.endsWith("600 seconds.") == true }
        // The note is 600 seconds long and 20 − 10 = 10 minutes were charged.
        assertEquals(10, vm.trialMinutes.value)

        StubServer.grant("ann@example.com", isPro = true)
        vm.executeRefreshVipStatus({}, {})
        waitFor { vm.isVipUser.value }
        // Back leaves the note opened after the first recording, returning to the Record button.
        click("Back")
        click("Record")
        // 601_000 ms is past the free limit, yet a VIP user is still recording.
        idle(601_000)
        assertEquals(RecordingState.Recording, vm.recordingState.value)
        // In total 1_851_000 ms have passed, beyond 30 minutes (1_800_000 ms), so the VIP limit
        // stops the recording.
        idle(1_250_000)
        assertEquals(RecordingState.Idle, vm.recordingState.value)
        assertEquals("VIP recording limit of 30 minutes reached!", ShadowToast.getTextOfLatestToast())
        waitFor { notes().size == 2 }
    }
}

/**
 * Runs without the microphone permission: Record must ask for RECORD_AUDIO and stay idle instead
 * of starting.
 */
class RecordingPermissionTest : AppTest(micGranted = false) {
    @Test fun recordAsksForTheMicrophoneWhenNotGranted() {
        click("Record")
        rule.waitForIdle()
        assertEquals(RecordingState.Idle, vm.recordingState.value)
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        assertFalse(shows("Pause"))
    }
}
