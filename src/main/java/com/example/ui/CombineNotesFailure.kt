/*
 * Ends a failed note merge by clearing the processing flag and publishing an error message.
 */
package com.example.ui

internal class CombineNotesFailure(
    private val model: NoteViewModel,
    private val e: Exception
) {
    suspend fun run() {
        model._isProcessing.value = false
        // Uses a fixed fallback text when the exception has no localized message.
        model._processingError.value = "合并笔记失败: " + (e.localizedMessage ?: "未知错误")
    }
}
