package com.example.ui

import android.app.Application
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.AuthPaymentClient
import com.example.api.TranscribeRequest
import com.example.data.NoteRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    // 正在处理状态
    private val _isProcessing = MutableStateFlow(false)

    // 处理中的错误信息
    private val _processingError = MutableStateFlow<String?>(null)

    private val noteRepository: NoteRepository

    // 在后台把录音发送给 AI 服务处理，失败时重试，成功后保存结果
    fun processNoteWithAI(noteId: Int, audioFile: File, durationSec: Long) {
        _isProcessing.value = true
        _processingError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            var attempt = 0
            val maxRetries = 2
            var success = false
            var lastException: Exception? = null

            // 开始处理前先等待片刻
            kotlinx.coroutines.delay(600)

            // maxRetries counts total attempts, so there are at most two calls: the first and one
            // retry after a 1500 ms pause.
            while (attempt < maxRetries && !success) {
                try {
                    // The counter goes up before anything can throw, so every failed pass uses up
                    // an attempt and the loop always ends.
                    attempt++
                    if (attempt > 1) {
                        // 重试前等待
                        kotlinx.coroutines.delay(1500)
                    }

                    val email = currentUser.value ?: ""
                    val token = authToken.value ?: ""
                    // Missing credentials are thrown like any other failure, so they are also
                    // retried once before reporting.
                    if (email.isBlank() || token.isBlank()) {
                        throw Exception("请先登录您的云账号！")
                    }

                    // 读取录制的音频文件字节并转换为 Base64 编码
                    val audioBytes = audioFile.readBytes()
                    // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
                    // request field.
                    val base64Audio = Base64.encodeToString(audioBytes, Base64.NO_WRAP)

                    // 获取各种提示词和语言参数
                    val existingNote = noteRepository.getNoteById(noteId)
                    // A style saved on the note wins over the style currently selected.
                    val noteStyleId = existingNote?.style ?: selectedStyle.value
                    
                    // 读取对应的自定义风格 prompt
                    val customStyle = customStyles.value.find { it.id == noteStyleId }
                    // A custom style whose id matches a built-in id such as "summary" replaces the
                    // built-in prompt.
                    val stylePrompt = if (customStyle != null) {
                        customStyle.prompt
                    } else {
                        when (noteStyleId) {
                            "summary" -> "a hyper-focused concise summary, featuring a 2-sentence tl;dr and core metrics"
                            "journal" -> "a beautiful introspective reflective diary, keeping a warm self-reflective tone"
                            "list" -> "a neat bulleted key takeaways list with subheadings for logically separated topics"
                            "email" -> "a perfectly formatted professional ready-to-send outreach email with a greeting and sign-off"
                            else -> "a clean logical notes layout with highlighted bullet points, clear paragraph flow, and modern bold elements"
                        }
                    }

                    val request = TranscribeRequest(
                        email = email,
                        token = token,
                        audio_base64 = base64Audio,
                        mime_type = "audio/mp4",
                        duration_sec = durationSec.toInt(),
                        style_prompt = stylePrompt,
                        input_language = inputLanguage.value,
                        output_language = outputLanguage.value
                    )

                    val response = AuthPaymentClient.service.transcribe(request)
                    if (response.success) {
                        response.trialMinutesLeft?.let { minutes ->
                            withContext(Dispatchers.Main) {
                                notifyTrialMinutesLeft(minutes)
                            }
                        }

                        // 解析并存库
                        if (existingNote != null) {
                            // A missing title keeps the old one, but a missing transcript or note
                            // overwrites the stored text with an empty string.
                            val updatedNote = existingNote.copy(
                                title = response.title ?: existingNote.title,
                                transcript = response.transcript ?: "",
                                note = response.note ?: ""
                            )
                            noteRepository.update(updatedNote)
                            withContext(Dispatchers.Main) {
                                onNoteUpdated(noteId, updatedNote)
                            }
                        }
                        // The call counts as a success even when the note no longer exists and
                        // nothing is saved.
                        success = true
                    } else {
                        throw Exception(response.msg ?: "服务器处理失败")
                    }

                } catch (e: Exception) {
                    Log.w("NoteViewModel", "AI Processing attempt $attempt failed", e)
                    lastException = e
                }
            }

            if (!success) {
                // lastException is never null here, because the loop always runs and only a caught
                // exception leaves success false.
                Log.e("NoteViewModel", "AI processing failed after all attempts", lastException)
                withContext(Dispatchers.Main) {
                    onProcessingFailed(lastException, noteId)
                }
            }
        }
    }
}
