/*
 * Ends processing and selects the newly inserted note, whatever was selected before.
 */
package com.example.ui

import com.example.data.Note

class RegenerateNoteContentSuccess(private val model: NoteViewModel, private val insertedNote: Note) {
    fun run() {
        model._isProcessing.value = false
        model._selectedNote.value = insertedNote
    }
}
