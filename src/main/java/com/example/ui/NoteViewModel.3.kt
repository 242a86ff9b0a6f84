package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.AudioRecorder
import com.example.data.Note
import com.example.data.NoteRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.copyTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    // State variables
    private var recordingTimerJob: Job? = null
    private lateinit var trialMinutes: MutableStateFlow<Int>
    private lateinit var isVipUser: MutableStateFlow<Boolean>
    private lateinit var _recordingState: MutableStateFlow<RecordingState>
    private lateinit var _recordingDuration: MutableStateFlow<Long>
    private lateinit var _amplitudes: MutableStateFlow<List<Float>>
    private var amplitudePollJob: Job? = null
    private var currentRecordingFile: File? = null

    // AI & Recognition states
    internal lateinit var _processingError: MutableStateFlow<String?>

    // Dependencies
    private lateinit var audioRecorder: AudioRecorder
    internal lateinit var noteRepository: NoteRepository

    fun clearError() {
        _processingError.value = null
    }

    fun startRecording() {
        // A recording can start only from Idle; repeated calls while recording or paused are
        // ignored.
        if (_recordingState.value !is RecordingState.Idle) return
        _processingError.value = null

        // Check if user has trial minutes remaining
        if (!isVipUser.value && trialMinutes.value <= 0) {
            _processingError.value = getLocalizedString("quota_exhausted")
            return
        }

        val cacheDir = getApplication<Application>().cacheDir
        val timeStamp = System.currentTimeMillis()
        val file = File(cacheDir, "rec_$timeStamp.m4a")
        currentRecordingFile = file

        val started = audioRecorder.start(file)
        if (started) {
            _recordingState.value = RecordingState.Recording
            // The counters reset only after the recorder starts, so a failed start leaves the
            // previous values in place.
            _recordingDuration.value = 0
            _amplitudes.value = emptyList()
            startTimer()
            startAmplitudePolling()
        } else {
            _processingError.value = getLocalizedString("no_mic")
        }
    }

    fun pauseRecording() {
        if (_recordingState.value !is RecordingState.Recording) return
        // The UI state and jobs change only if the recorder reports that the pause succeeded.
        if (audioRecorder.pause()) {
            _recordingState.value = RecordingState.Paused
            recordingTimerJob?.cancel()
            amplitudePollJob?.cancel()
        }
    }

    fun resumeRecording() {
        if (_recordingState.value !is RecordingState.Paused) return
        // The timer and polling restart only if the recorder actually resumed.
        if (audioRecorder.resume()) {
            _recordingState.value = RecordingState.Recording
            startTimer()
            startAmplitudePolling()
        }
    }

    fun stopAndProcessRecording() {
        if (_recordingState.value is RecordingState.Idle) return
        // The timer and polling are cancelled before reading the duration and stopping the
        // recorder, so the value cannot advance and the recorder is not polled after it stops.
        recordingTimerJob?.cancel()
        amplitudePollJob?.cancel()

        val finalDuration = _recordingDuration.value
        val recordedFile = audioRecorder.stop()
        // The state returns to Idle before validation, so a failed or too-short stop still lets a
        // new recording start.
        _recordingState.value = RecordingState.Idle

        // The duration counts whole seconds from timer ticks, so a recording stopped before the
        // first tick counts as too short even if a file was written.
        if (recordedFile == null || !recordedFile.exists() || finalDuration < 1) {
            _processingError.value = getLocalizedString("duration_short")
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            delay(500)

            // Copy file to a more permanent place
            val permanentDir = File(getApplication<Application>().filesDir, "audio_notes")
            if (!permanentDir.exists()) {
                permanentDir.mkdirs()
            }
            // The permanent name uses a fresh timestamp, separate from the cache file's name.
            val permanentFile = File(permanentDir, "audio_${System.currentTimeMillis()}.m4a")
            
            try {
                // Try to copy the raw file to preserve it exactly
                recordedFile.copyTo(permanentFile, overwrite = true)
                try {
                    // The cache copy is removed only after the copy succeeds; if copying fails, it
                    // stays in the cache directory.
                    recordedFile.delete()
                } catch (e: Exception) {
                    // Ignore cache file deletion exception
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Failed to copy audio file to permanent directory", e)
                withContext(Dispatchers.Main) {
                    handleCopyFailure()
                }
                // No note is inserted when the copy fails, so no note ever points at a missing
                // permanent file.
                return@launch
            }

            // Create a placeholder note immediately.
            val dateStr = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(Date())

            val placeholderNote = Note(
                title = "\u672a\u6574\u7406\u5f55\u97f3 $dateStr",
                summary = "",
                content = "\u6b63\u5728\u5c06\u60a8\u7684\u8bed\u97f3\u8f6c\u5f55\u5e76\u4f7f\u7528 AI \u91cd\u65b0\u7406\u987a...\n\uff08\u5982\u679c\u7531\u4e8e\u7f51\u7edc\u6ce2\u52a8\u8fde\u63a5\u4e2d\u65ad\uff0c\u53ef\u4ee5\u68c0\u67e5\u7f51\u7edc\u540e\u70b9\u51fb\u4e0a\u65b9\u7684\u300c\u91cd\u65b0\u6574\u7406\u300d\u91cd\u8bd5\uff09",
                audioPath = permanentFile.absolutePath,
                durationSec = finalDuration,
                createdAt = System.currentTimeMillis(),
                language = getSelectedLanguage().value,
                style = getSelectedStyle().value
            )
            val insertedId = noteRepository.insert(placeholderNote)
            // The repository returns a Long id, which is narrowed to Int here and when it is
            // passed to processing.
            val insertedNote = placeholderNote.copy(id = insertedId.toInt())
            withContext(Dispatchers.Main) {
                showInsertedNote(insertedNote)
            }

            // Run AI processing on the saved recording
            processNoteWithAI(insertedId.toInt(), permanentFile, finalDuration)
        }
    }

    fun cancelRecording() {
        if (_recordingState.value is RecordingState.Idle) return
        recordingTimerJob?.cancel()
        amplitudePollJob?.cancel()
        audioRecorder.stop()
        _recordingState.value = RecordingState.Idle
        // Cancelling discards the recording by deleting its cache file, unlike stop, which keeps
        // it.
        currentRecordingFile?.let {
            if (it.exists()) it.delete()
        }
        currentRecordingFile = null
        _recordingDuration.value = 0
        _amplitudes.value = emptyList()
    }

    // Helper Timer logic
    private fun startTimer() {
        recordingTimerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                // Pause cancels this job and resume launches a new one, so the count carries on
                // from its current value and only accumulates recorded time.
                _recordingDuration.value += 1

                // Stop counting once the free limit (10 minutes) or the VIP limit (30 minutes) is reached
                if (!isVipUser.value && _recordingDuration.value >= 600L) { // 600 seconds = 10 minutes
                    withContext(Dispatchers.Main) {
                        onTrialLimitReached()
                    }
                    // After the limit callback runs, the loop ends and the counter stays at the
                    // limit.
                    break
                } else if (isVipUser.value && _recordingDuration.value >= 1800L) { // 1800 seconds = 30 minutes
                    withContext(Dispatchers.Main) {
                        onVipLimitReached()
                    }
                    break
                }
            }
        }
    }

    private fun startAmplitudePolling() {
        amplitudePollJob = viewModelScope.launch {
            while (true) {
                delay(80) // Fast visual update
                val amp = audioRecorder.getMaxAmplitude()
                // Normalize the amplitude into the 0.01..1 range
                val normalized = (amp / 32767f).coerceIn(0.01f, 1.0f)
                // Low readings are replaced with a random level between 0.05 and 0.38
                val jittered = if (normalized > 0.08f) {
                    normalized
                } else {
                    // Any reading at or below 0.08, or roughly 2621 of 32767, is replaced with a
                    // random level, so silence still shows a moving waveform rather than a flat
                    // line.
                    val r = (5..38).random() / 100f
                    r
                }
                _amplitudes.update { active ->
                    val next = active.toMutableList()
                    next.add(jittered)
                    // This keeps only the newest 50 samples; at one sample every 80 ms, that is
                    // about 4 seconds of waveform.
                    if (next.size > 50) next.removeAt(0)
                    next
                }
            }
        }
    }
}
