/*
 * Clears the processing flag, then classifies the last exception by its message and stores both a
 * user-facing error and a failure text on the note.
 */
package com.example.ui

class ProcessNoteWithAIFailure(private val model: NoteViewModel, private val lastException: Exception?, private val noteId: Int) {
    suspend fun run() {
        model._isProcessing.value = false
        // A null exception or message becomes empty, so it takes the timeout branch.
        val errText = lastException?.message ?: ""
        // Substring match: a message containing "503" anywhere counts as service busy.
        if (errText.contains("503") || errText.contains("Unavailable")) {
            model._processingError.value = "Gemini AI服务暂时繁忙（503），已为您安全保存录音。请稍候点击「重新整理」重试。"
            val failureText = "⚠️ 整理失败：AI 服务暂时繁忙（503）。\n\n" +
                    "详细报错原因：${errText.ifBlank { "Google AI 服务不可用" }}\n\n" +
                    "服务可能正在维护或过载，请稍后点击顶部的「重新整理」按钮重试。"
            model.updateNoteWithFailure(noteId, failureText)
        } else {
            model._processingError.value = "AI整理遇到超时，已为您安全保存录音。请检查网络后，点击顶部的「重新整理」按钮重试。"
            val failureText = "⚠️ 整理失败：网络连接超时或波动。\n\n" +
                    "详细报错原因：${errText.ifBlank { "未知网络/读取异常" }}\n\n" +
                    "请检查您的网络（是否启用了VPN翻墙，因直连谷歌服务在国内受限）以及 API Key 配置，并点击顶部的「重新整理」按钮重新尝试整理。"
            model.updateNoteWithFailure(noteId, failureText)
        }
    }
}
