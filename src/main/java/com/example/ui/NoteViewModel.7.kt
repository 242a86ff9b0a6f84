package com.example.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.AuthPaymentClient
import com.example.api.TranscribeRequest
import com.example.data.Note
import com.example.data.NoteDatabase
import com.example.data.NoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    private val database = NoteDatabase.getDatabase(application)
    private val noteRepository = NoteRepository(database.noteDao())

    private val _isProcessing = MutableStateFlow(false)
    private val _processingError = MutableStateFlow<String?>(null)

    // Combine the selected notes into a single SuperSummary note
    fun combineNotes(selectedNotes: List<Note>, newOutputLang: String) {
        // The processing flag is set and the previous error cleared on the calling thread before
        // the background work starts.
        _isProcessing.value = true
        _processingError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null user or token becomes an empty string so the single blank check below
                // rejects both missing and empty credentials before any network call.
                val email = currentUser.value ?: ""
                val token = authToken.value ?: ""
                if (email.isBlank() || token.isBlank()) {
                    throw Exception("请先登录您的云账号！")
                }

                // Combine notes transcripts into a giant prompt
                val combinedVerbatim = selectedNotes.joinToString("\n\n---\n\n") { note ->
                    "【Note Title: ${note.title}】\n${note.note}\nTranscript: ${note.transcript}"
                }
                val styleDescription = "read multiple notes and their transcripts, and combine/synthesize them into a single, beautifully organized, structural SuperSummary in Markdown. Integrate the contents seamlessly."

                val request = TranscribeRequest(
                    email = email,
                    token = token,
                    style = styleDescription,
                    source_lang = "auto",
                    output_lang = newOutputLang,
                    transcript = combinedVerbatim
                )

                val response = AuthPaymentClient.service.transcribe(request)
                // A reply with success false is turned into an exception so it reaches the same
                // failure path as network errors, falling back to a generic message when msg is
                // null.
                if (!response.success) {
                    throw Exception(response.msg ?: "服务器处理失败")
                }

                val bigTitle = "✨ SuperSummary: ${response.title ?: "合并笔记"}"
                // The stored transcript is the plain concatenation of the source transcripts,
                // while the prompt above also carries titles, notes and separators.
                val combinedTranscript = selectedNotes.joinToString("\n\n") { it.transcript }
                val synthesizedNote = response.note ?: ""
                // Duration is the sum of the source notes, so combining two notes of 60 and 90
                // seconds gives 150.
                val totalDur = selectedNotes.sumOf { it.durationSec }
                
                val newNote = Note(
                    title = bigTitle,
                    transcript = combinedTranscript,
                    note = synthesizedNote,
                    durationSec = totalDur,
                    createdAt = System.currentTimeMillis(),
                    outputLang = newOutputLang,
                    category = "summary"
                )

                val id = noteRepository.insert(newNote)
                // The row id returned by the insert is narrowed to Int to match the Note id field.
                val insertedNote = newNote.copy(id = id.toInt())

                // The insert runs on the IO dispatcher; the callback is switched to the main
                // thread so it can touch UI state.
                withContext(Dispatchers.Main) {
                    onNoteInserted(insertedNote)
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Combine notes failed", e)
                withContext(Dispatchers.Main) {
                    onCombineFailed(e)
                }
            }
        }
    }

    // Logic for importing an external local audio file
    fun processImportedAudio(context: Context, uri: Uri) {
        _isProcessing.value = true
        _processingError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Generic default transcode styles
                val style = "Structural multi-sectional guide"
                // Any exception from the import body is delivered to the failure callback on the
                // main thread.
                processImportedAudioBody(context, uri, style)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onImportFailed(e)
                }
            }
        }
    }

}
