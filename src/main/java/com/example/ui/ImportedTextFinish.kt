package com.example.ui

import com.example.data.Note

/**
 * Stop the processing state and select the finished note.
 */
class ImportedTextFinish(
    private val model: NoteViewModel,
    private val finalNote: Note
) {
    fun run() {
        // The processing flag is cleared first, so the selected note shows as finished.
        model._isProcessing.value = false
        model.selectNote(finalNote)
    }
}
