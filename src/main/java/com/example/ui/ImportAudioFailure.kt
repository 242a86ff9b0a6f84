/*
 * Ends a failed audio import by clearing the processing flag and publishing an error message.
 */
package com.example.ui

internal class ImportAudioFailure(
    private val model: NoteViewModel,
    private val e: Exception
) {
    suspend fun run() {
        model._isProcessing.value = false
        // Uses a fixed fallback text when the exception has no localized message.
        model._processingError.value = "导入音频失败: " + (e.localizedMessage ?: "读取错误")
    }
}
