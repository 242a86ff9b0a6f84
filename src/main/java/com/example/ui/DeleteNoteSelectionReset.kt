package com.example.ui

import com.example.data.Note

internal class DeleteNoteSelectionReset(
    private val model: NoteViewModel,
    private val note: Note
) {
    suspend fun run() {
        // Clear the selection if the deleted note is the one currently shown
        if (model._selectedNote.value?.id == note.id) {
            model.selectNote(null)
        }
    }
}
