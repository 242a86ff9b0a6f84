package com.example.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.AuthPaymentClient
import com.example.api.FeedbackRequest
import com.example.api.TranscribeRequest
import com.example.data.Note
import com.example.data.NoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    private val noteRepository = NoteRepository(application)

    private val _isProcessing = MutableStateFlow(false)

    private val _processingError = MutableStateFlow<String?>(null)

    fun selectNote(note: Note?) {
        _selectedNote.value = note
    }

    fun toggleSaveNote(note: Note) {
        viewModelScope.launch {
            val updated = note.copy(isSaved = !note.isSaved)
            noteRepository.update(updated)
        }
    }

    fun deleteNote(note: Note) {
        viewModelScope.launch {
            noteRepository.delete(note)
            // Selection is cleared only when the deleted note is the one currently shown.
            if (_selectedNote.value?.id == note.id) {
                _selectedNote.value = null
            }
        }
    }

    /**
     * Import raw transcript text and organize it into a structured Note
     */
    fun processImportedText(rawText: String, newOutputLang: String) {
        // Blank input returns before any state changes, so no draft is created and the processing
        // flag stays untouched.
        if (rawText.isBlank()) return
        
        // Set before launching so the UI reflects processing immediately; every path below resets
        // it to false.
        _isProcessing.value = true
        _processingError.value = null
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Missing login values become empty strings so that a single blank check rejects
                // both unauthenticated and tokenless states before any local write happens.
                val uid = currentUser.value ?: ""
                val token = authToken.value ?: ""

                if (uid.isBlank() || token.isBlank()) {
                    throw Exception("请先登录您的云账号！")
                }
                
                // Add a temporary draft note to the local database
                val sdf = java.text.SimpleDateFormat("MM/dd HH:mm", java.util.Locale.getDefault())
                val createTime = sdf.format(java.util.Date())
                val draftNote = Note(
                    title = "导入文本 $createTime",
                    content = rawText,
                    summary = "正在使用 AI 提炼并理顺您上传的文本...",
                    audioPath = null,
                    duration = 0,
                    createdAt = System.currentTimeMillis(),
                    languageCode = newOutputLang,
                    targetStyle = selectedStyle.value
                )
                
                // The draft is stored before the network call, so the user sees a placeholder note
                // at once; if the request later fails, that draft remains in the database with its
                // placeholder summary.
                val newId = noteRepository.insert(draftNote).toInt()
                val insertedNote = draftNote.copy(id = newId)
                
                // Track and select the note
                withContext(Dispatchers.Main) {
                    // The draft goes to the front of the recent list on the main thread, since the
                    // flows are read by the UI.
                    _recentNotes.value = listOf(insertedNote) + _recentNotes.value
                    _selectedNote.value = insertedNote
                }
                
                // Get custom style prompt if applicable
                val customMatch = customStyles.value.find { it.id == selectedStyle.value }
                val selectedStyleDesc = customMatch?.prompt ?: when (selectedStyle.value) {
                    "summary" -> "a hyper-focused concise summary, featuring a 2-sentence tl;dr and core power metrics"
                    "journal" -> "a beautiful introspective reflective diary, keeping a warm self-reflective tone"
                    "list" -> "a neat bulleted key takeaways list with subheadings for logically separated topics"
                    "email" -> "a perfectly formatted professional ready-to-send outreach email with a greeting and sign-off"
                    else -> "a clean logical notes layout with highlighted bullet points, clear paragraph flow, and modern bold elements"
                }
                
                // Send request
                val response = AuthPaymentClient.service.transcribe(
                    TranscribeRequest(
                        uid = uid,
                        token = token,
                        style = selectedStyleDesc,
                        language = "auto",
                        outputLanguage = newOutputLang,
                        text = rawText
                    )
                )
                
                if (response.success) {
                    val resultNote = insertedNote.copy(
                        title = response.title ?: insertedNote.title,
                        summary = response.note ?: ""
                    )
                    noteRepository.update(resultNote)
                    withContext(Dispatchers.Main) {
                        // The draft entry is replaced by id rather than appended, so the list
                        // never holds both the placeholder and the finished note.
                        _recentNotes.value = listOf(resultNote) + _recentNotes.value.filterNot { it.id == insertedNote.id }
                        _selectedNote.value = resultNote
                        _isProcessing.value = false
                    }
                } else {
                    // Throwing here routes server-side failures through the same catch path as
                    // network errors, so the error text is published and the processing flag is
                    // cleared.
                    throw Exception(response.msg ?: "服务器处理失败")
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Import text processing failed", e)
                withContext(Dispatchers.Main) {
                    // Exceptions without a message still produce a non-null error, keeping a null
                    // error meaning "no failure".
                    _processingError.value = e.message ?: "网络异常或本地接口拦截"
                    _isProcessing.value = false
                }
            }
        }
    }
    
    /**
     * Send user feedback to the feedback server
     */
    fun submitFeedback(content: String, contact: String, onResult: (Boolean, String) -> Unit) {
        // The callback is invoked synchronously for empty content, but on the main dispatcher for
        // all network outcomes.
        if (content.isBlank()) {
            onResult(false, "反馈内容不能为空")
            return
        }
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Feedback is accepted without login, sent under the "anonymous" uid.
                val uid = currentUser.value ?: "anonymous"
                val response = AuthPaymentClient.service.submitFeedback(
                    FeedbackRequest(
                        uid = uid,
                        content = content,
                        contact = contact,
                        deviceId = deviceId
                    )
                )
                
                withContext(Dispatchers.Main) {
                    if (response.success) {
                        onResult(true, response.msg)
                    } else {
                        onResult(false, "服务器返回验证异常，请稍后再试")
                    }
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Failed to submit feedback", e)
                withContext(Dispatchers.Main) {
                    onResult(false, "网络异常，反馈暂离线。我们将在网络恢复后为您自动补发。")
                }
            }
        }
    }
}
