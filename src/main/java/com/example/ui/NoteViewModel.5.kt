package com.example.ui

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.AudioRecorder
import com.example.data.Note
import com.example.data.NoteDatabase
import com.example.data.NoteRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext

    // Database & repository
    private val database = NoteDatabase.getDatabase(context)
    private val noteRepository: NoteRepository = NoteRepository(database.noteDao())

    // Audio recorder
    private val audioRecorder = AudioRecorder(context)
    private var mediaPlayer: MediaPlayer? = null
    private var playbackProgressJob: kotlinx.coroutines.Job? = null

    // Localization state
    private val uiLanguage = MutableStateFlow<String>("")

    private val _selectedNote = MutableStateFlow<com.example.data.Note?>(null)

    private val _processingError = MutableStateFlow<String>("")

    // Audio playback state
    data class PlaybackState(
        val playingNoteId: Int? = null,
        val isPlaying: Boolean = false,
        val currentPositionMs: Int = 0,
        val totalDurationMs: Int = 0
    )

    private val _playbackState = MutableStateFlow(PlaybackState())

    // Funciones CRUD

    // Helper to write error message back to note object
    private suspend fun updateNoteWithFailure(noteId: Int, failureMsg: String) {
        // No-op when the note no longer exists.
        val existingNote = noteRepository.getNoteById(noteId)
        if (existingNote != null) {
            val updated = existingNote.copy(
                transcript = if (existingNote.transcript.isBlank()) "" else existingNote.transcript,
                noteText = failureMsg
            )
            noteRepository.update(updated)
            withContext(Dispatchers.Main) {
                // Only the open note is refreshed; other notes change just in the database.
                if (_selectedNote.value?.id == noteId) {
                    _selectedNote.value = updated
                }
            }
        }
    }

    fun updateNoteContent(noteId: Int, newTitle: String, newNoteText: String, newTranscript: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // A note deleted meanwhile makes this a silent no-op.
            val existing = noteRepository.getNoteById(noteId) ?: return@launch
            val updatedNote = existing.copy(
                title = newTitle,
                noteText = newNoteText,
                transcript = newTranscript
            )
            noteRepository.update(updatedNote)
            withContext(Dispatchers.Main) {
                refreshSelectedNote(noteId, updatedNote)
            }
        }
    }

    fun deleteNote(note: Note) {
        viewModelScope.launch(Dispatchers.IO) {
            // The row is deleted before the audio file, so a failed file delete leaves an orphan
            // file, never a note whose audio is gone.
            noteRepository.delete(note)
            // Clean up associated media
            if (note.audioPath != null) {
                val file = File(note.audioPath)
                if (file.exists()) {
                    file.delete()
                }
            }
            withContext(Dispatchers.Main) {
                // Runs on Main because it touches UI state after the IO work.
                clearDeletedNote(note)
            }
        }
    }

    // =================== AUDIO PLAYBACK MECHANICS ===================

    fun startPlayback(note: Note) {
        val pathVal = note.audioPath ?: return
        val f = File(pathVal)
        // A note can point to a file deleted outside the app; report it instead of letting
        // MediaPlayer fail.
        if (!f.exists()) {
            _processingError.value = getLocalizedString("audio_deleted")
            return
        }

        // Stop existing playback
        stopPlayback()

        try {
            val p = MediaPlayer()
            p.setDataSource(pathVal)
            p.prepare()
            p.start()
            // currentPositionMs starts at 0 and is filled in by the progress tracker.
            _playbackState.value = PlaybackState(
                playingNoteId = note.id,
                isPlaying = true,
                totalDurationMs = p.duration
            )
            // Completion routes through stopPlayback(), so the player is released and state
            // returns to PlaybackState() with no note marked playing.
            p.setOnCompletionListener {
                stopPlayback()
            }
            // Assigned only after prepare() and start() succeed; if either throws, the field stays
            // null from the earlier stopPlayback().
            mediaPlayer = p
            startPlaybackProgressTracker()
        } catch (e: Exception) {
            android.util.Log.e("NoteViewModel", "Playback failed", e)
            _processingError.value = getLocalizedString("playback_failed") + e.message
        }
    }

    fun pausePlayback() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                _playbackState.update { state -> state.copy(isPlaying = false) }
                playbackProgressJob?.cancel()
            }
        }
    }

    fun resumePlayback() {
        mediaPlayer?.let {
            // Only a paused player is restarted; calling this while already playing does nothing.
            if (!it.isPlaying) {
                it.start()
                _playbackState.update { state -> state.copy(isPlaying = true) }
                startPlaybackProgressTracker()
            }
        }
    }

    fun stopPlayback() {
        // Cancel the tracker first so it cannot poll a player that is about to be released.
        playbackProgressJob?.cancel()
        mediaPlayer?.let {
            try {
                // stop() only while playing; release() runs either way, and any failure is
                // swallowed so the field and state are still reset.
                if (it.isPlaying) it.stop()
                it.release()
            } catch (e: Exception) {
                // Ignore
            }
        }
        mediaPlayer = null
        _playbackState.value = PlaybackState()
    }

    fun seekPlaybackTo(positionMs: Int) {
        mediaPlayer?.let {
            try {
                it.seekTo(positionMs)
                // The state takes the requested position, not the player's, so it can hold a value
                // outside 0..totalDurationMs.
                _playbackState.update { state -> state.copy(currentPositionMs = positionMs) }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    private fun startPlaybackProgressTracker() {
        playbackProgressJob?.cancel()
        playbackProgressJob = viewModelScope.launch {
            while (true) {
                val player = mediaPlayer
                // Ends the loop once playback pauses, stops or completes; resume and start
                // relaunch it, so at most one tracker polls every 150 ms.
                if (player == null || !player.isPlaying) break
                // Re-reads the field instead of using player, so a stopPlayback() that nulls it
                // between checks yields 0 rather than a released player.
                val curr = mediaPlayer?.currentPosition ?: 0
                _playbackState.update { it.copy(currentPositionMs = curr) }
                kotlinx.coroutines.delay(150L)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the recorder before stopping playback, which also cancels the tracker.
        audioRecorder.release()
        stopPlayback()
    }

    fun getLanguageName(code: String): String {
        // Unknown codes, including an empty one, map to "Auto".
        return when (code) {
            "en" -> "English"
            "fr" -> "French"
            "es" -> "Spanish"
            "de" -> "German"
            "ar" -> "Arabic"
            "ja" -> "Japanese"
            "it" -> "Italian"
            "ru" -> "Russian"
            "zh" -> "Simplified Chinese"
            "zht" -> "Traditional Chinese"
            "hi" -> "Hindi"
            "pt" -> "Portuguese"
            "ko" -> "Korean"
            "nl" -> "Dutch"
            "pl" -> "Polish"
            "tr" -> "Turkish"
            "vi" -> "Vietnamese"
            "bn" -> "Bengali"
            "id" -> "Indonesian"
            "th" -> "Thai"
            else -> "Auto"
        }
    }

    fun getLocalizedString(key: String): String {
        return AppLocales.getString(key, uiLanguage.value)
    }
}
