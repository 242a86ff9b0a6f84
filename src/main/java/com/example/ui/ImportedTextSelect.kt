package com.example.ui

import com.example.data.Note

/**
 * Select the successfully imported note.
 */
class ImportedTextSelect(
    private val model: NoteViewModel,
    private val insertedNote: Note
) {
    fun run() {
        // This only changes the selection and leaves the processing flag as it is.
        model.selectNote(insertedNote)
    }
}
