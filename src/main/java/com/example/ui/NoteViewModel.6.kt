package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.AuthPaymentClient
import com.example.api.TranscribeRequest
import com.example.data.Note
import com.example.data.NoteRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    private val noteRepository = NoteRepository(application)
    private val _isProcessing = MutableStateFlow(false)
    private val _processingError = MutableStateFlow<String?>(null)

    // 最近一次重新整理生成的笔记
    private val _lastProcessedNote = MutableStateFlow<Note?>(null)

    /**
     * 对已有的笔记内容进行 AI 智能重新整理和重构。
     */
    fun regenerateNoteContent(note: Note, newStyle: String, newOutputLang: String) {
        _isProcessing.value = true
        _processingError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Missing user or token becomes an empty string, so both cases fall into the
                // single login check below.
                val email = getCurrentUser().value ?: ""
                val token = getAuthToken().value ?: ""
                if (email.isBlank() || token.isBlank()) {
                    throw Exception("请先登录您的云账号！")
                }

                val originalTranscript = note.transcript
                if (originalTranscript.isBlank()) {
                    // Fallback to regular process if transcript is empty
                    val audioPath = note.audioPath
                    if (audioPath.isNullOrEmpty()) {
                        throw Exception(getLocalizedString("empty_transcript"))
                    }
                    val audioFile = File(audioPath)
                    if (!audioFile.exists()) {
                        throw Exception(getLocalizedString("empty_transcript"))
                    }

                    // First update its style
                    val updatedNote = noteRepository.getNoteById(note.id)?.copy(style = newStyle)
                    if (updatedNote != null) {
                        noteRepository.update(updatedNote)
                    }
                    // This path ends here without resetting _isProcessing or setting
                    // _lastProcessedNote, so both are left to processNoteWithAI; a failure inside
                    // it is not caught by this block unless it throws.
                    processNoteWithAI(note.id, audioFile, note.durationSec)
                    return@launch
                }
                
                // Regenerate from the existing transcript
                val cloudStyles = getCustomStyles().value
                // A cloud style whose id matches the key wins over the built-in keys, so a custom
                // style with id "summary" replaces the built-in prompt.
                val customStyle = cloudStyles.find { it.id == newStyle }
                val finalStylePrompt = when {
                    customStyle != null -> customStyle.prompt
                    newStyle == "summary" -> "a hyper-focused concise summary, featuring a 2-sentence tl;dr and core power metrics"
                    newStyle == "journal" -> "a beautiful introspective reflective diary, keeping a warm self-reflective tone"
                    newStyle == "list" -> "a neat bulleted key takeaways list with subheadings for logically separated topics"
                    newStyle == "email" -> "a perfectly formatted professional ready-to-send outreach email with a greeting and sign-off"
                    else -> "a clean logical notes layout with highlighted bullet points, clear paragraph flow, and modern bold elements"
                }

                val requestPayload = TranscribeRequest(
                    email = email,
                    token = token,
                    style = finalStylePrompt,
                    input_language = "auto",
                    output_language = newOutputLang,
                    transcript = originalTranscript
                )

                val response = AuthPaymentClient.service.transcribe(requestPayload)
                if (!response.success) {
                    throw Exception(response.msg ?: "服务器处理失败")
                }

                // Save the result as a new note
                val newNote = Note(
                    id = 0,
                    title = response.title ?: "整理笔记",
                    transcript = note.transcript,
                    note = response.note ?: "",
                    audioPath = note.audioPath,
                    durationSec = note.durationSec,
                    createdAt = System.currentTimeMillis(),
                    language = if (newOutputLang == "auto") note.language else newOutputLang,
                    style = newStyle
                )
                val savedNoteId = noteRepository.insert(newNote)
                // The insert returns a Long row id; narrowing to Int assumes ids stay within Int
                // range.
                val savedNote = newNote.copy(id = savedNoteId.toInt())
                
                // State is written on the main thread; on failure the raw exception message
                // becomes the shown error.
                withContext(Dispatchers.Main) {
                    _isProcessing.value = false
                    _lastProcessedNote.value = savedNote
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Regeneration failed", e)
                withContext(Dispatchers.Main) {
                    _isProcessing.value = false
                    _processingError.value = e.message
                }
            }
        }
    }

}
