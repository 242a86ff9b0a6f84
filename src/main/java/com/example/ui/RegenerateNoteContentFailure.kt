/*
 * Ends processing and reports a localized failure.
 */
package com.example.ui

class RegenerateNoteContentFailure(private val model: NoteViewModel, private val e: Exception) {
    fun run() {
        model._isProcessing.value = false
        val networkTimeout = model.getLocalizedString("network_timeout")
        val regenFailed = model.getLocalizedString("regen_failed")
        // Appends the exception's message to the prefix, or the timeout text when that is null.
        model._processingError.value = regenFailed + (e.localizedMessage ?: networkTimeout)
    }
}
