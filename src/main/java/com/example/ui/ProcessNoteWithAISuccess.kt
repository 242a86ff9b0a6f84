/*
 * Ends processing and replaces the selected note only if it is still the processed note.
 */
package com.example.ui

import com.example.data.Note

class ProcessNoteWithAISuccess(private val model: NoteViewModel, private val noteId: Int, private val updatedNote: Note) {
    fun run() {
        model._isProcessing.value = false
        if (model._selectedNote.value?.id == noteId) {
            model._selectedNote.value = updatedNote
        }
    }
}
