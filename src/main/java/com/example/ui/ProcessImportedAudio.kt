/*
 * Imports a user-picked audio file into the notes store, driven by a single suspend run that reads
 * the content URI through the ContentResolver. It checks format, size and duration against limits
 * that depend on the model's VIP flag, then copies the file into app storage and checks the size
 * again. It inserts a placeholder note, selects it on the main dispatcher and then starts AI
 * processing through the model. Every failure, its own checks included, lands in the outer catch,
 * which reports it on the main dispatcher.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.example.data.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Worker to handle the background processing of imported audio files.
 */
class ProcessImportedAudio(
    private val context: Context,
    private val uri: Uri,
    private val model: NoteViewModel
) {
    suspend fun run() {
        // The checks throw plain Exceptions with user-facing messages, so the outer catch handles
        // rejections and I/O errors the same way.
        try {
            // Get file size and name from ContentResolver
            var fileSize = 0L
            // If the provider gives no display name, this stays empty, the extension becomes
            // empty, and the format check rests on the MIME type alone.
            var fileName = ""
            // A null cursor or a missing SIZE column leaves fileSize at 0, so the first size check
            // passes and only the check after the copy can reject the file.
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        fileName = it.getString(nameIndex)
                    }
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex != -1) {
                        fileSize = it.getLong(sizeIndex)
                    }
                }
            }

            // With no dot, substringAfterLast returns the empty default; for example "Talk.MP3"
            // gives "mp3" and "recording" gives "".
            val extension = fileName.substringAfterLast('.', "").lowercase(Locale.getDefault())
            val mimeType = context.contentResolver.getType(uri)

            // Validate format
            val isMp3 = extension == "mp3" || mimeType?.contains("audio/mpeg") == true
            // MIME checks use contains, so any type string holding these substrings is accepted.
            val isM4a = extension == "m4a" || mimeType?.contains("audio/mp4") == true || mimeType?.contains("audio/m4a") == true
            val isWav = extension == "wav" || mimeType?.contains("audio/wav") == true || mimeType?.contains("audio/x-wav") == true

            if (!isMp3 && !isM4a && !isWav) {
                throw Exception("仅支持 mp3, m4a, wav 格式的音频文件！")
            }

            // Validate size
            val maxAllowedSizeMb = if (model.isVipUser.value) 60L else 30L
            // For VIP, 60 × 1024 × 1024 = 62,914,560 bytes, which fits in an Int.
            val maxAllowedBytes = (maxAllowedSizeMb * 1024 * 1024).toInt()
            if (fileSize > maxAllowedBytes) {
                throw Exception("音频文件大小超出限制，当前最大支持 ${maxAllowedSizeMb}MB。")
            }

            // Get actual duration to validate
            var durationSeconds = 60L // fallback
            val retriever = android.media.MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                val durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                if (durationStr != null) {
                    // Milliseconds are truncated to whole seconds, so 125,900 ms gives 125. A
                    // non-numeric string throws here, and the inner catch keeps the 60-second
                    // fallback.
                    durationSeconds = durationStr.toLong() / 1000L
                }
            } catch (e: Exception) {
                // Keep the fallback duration if extraction fails
                Log.w("NoteViewModel", "Failed to retrieve duration using MediaMetadataRetriever", e)
            } finally {
                // Runs on success and on failure, so the retriever is released before either path
                // goes on.
                retriever.release()
            }

            val maxDurationSeconds = if (model.isVipUser.value) 1800L else 600L
            // The comparison is strict: exactly 1800 s (30 min) passes for VIP, and exactly 600 s
            // (10 min) passes otherwise.
            if (durationSeconds > maxDurationSeconds) {
                throw Exception("音频时长超出限制，当前最大支持 ${if (model.isVipUser.value) "30" else "10"} 分钟。")
            }

            // Open the selected audio for copying
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                throw Exception("无法读取选择的音频文件！")
            }

            // Audio is persisted to permanent internal storage.
            val notesDir = java.io.File(model.getApplication<Application>().filesDir, "audio_notes")
            if (!notesDir.exists()) {
                notesDir.mkdirs()
            }
            // An empty extension (MIME-only match) is saved with an "m4a" suffix.
            val targetExt = if (extension.isNotEmpty()) extension else "m4a"
            // The millisecond timestamp makes the name distinct between imports.
            val localFile = java.io.File(notesDir, "audio_imported_${System.currentTimeMillis()}.$targetExt")
            inputStream.use { input ->
                localFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            // Double-check actual size after copy
            if (localFile.length() > maxAllowedBytes) {
                try {
                    // The copied file is removed before throwing, so a rejected import leaves no
                    // file in audio_notes.
                    localFile.delete()
                } catch (e: Exception) {
                }
                throw Exception("音频文件大小实际超出限制，当前最大支持 ${if (model.isVipUser.value) "60MB" else "30MB"}。")
            }

            // Create a placeholder note while the audio is processed
            val nowDate = java.text.SimpleDateFormat("MM/dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
            val placeholderTitle = "导入音频 $nowDate"
            val summaryPlaceholder = "正在为您转录并使用 AI 提炼导入的音频文件...\n（如果连接中断，可以检查网络后点击上方的「重新整理」重试）"

            // The transcript starts empty and the note text holds the placeholder until AI
            // processing fills them in.
            val newNote = Note(
                title = placeholderTitle,
                transcript = "",
                note = summaryPlaceholder,
                audioPath = localFile.absolutePath,
                durationSec = durationSeconds,
                createdAt = System.currentTimeMillis(),
                language = model.selectedLanguage.value,
                style = model.selectedStyle.value
            )

            val insertedId = model.noteRepository.insert(newNote)
            // The insert returns the new row id, which is copied into the note so the selected
            // note matches the stored row.
            val insertedNote = newNote.copy(id = insertedId.toInt())

            withContext(Dispatchers.Main) {
                // This runs on the main dispatcher before processNoteWithAI is called.
                ImportSelectNote(model, insertedNote).run()
            }

            // Trigger AI transcription & summary
            model.processNoteWithAI(insertedId.toInt(), localFile, durationSeconds)
        } catch (e: Exception) {
            Log.e("NoteViewModel", "Failed to import audio", e)
            withContext(Dispatchers.Main) {
                ImportAudioFailure(model, e).run()
            }
        }
    }
}
