/*
 * Clears the processing flag and publishes an import-failure message for the exception.
 */
package com.example.ui

class ProcessImportedTextFailure(private val model: NoteViewModel, private val e: Exception) {
    fun run() {
        model._isProcessing.value = false
        model._processingError.value = "导入文本处理失败: ${e.localizedMessage ?: "未知错误"}"
    }
}
