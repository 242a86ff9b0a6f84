/*
 * Ends a successful merge by clearing the processing flag and making the inserted note the
 * selection.
 */
package com.example.ui

import com.example.data.Note

internal class CombineNotesSuccess(
    private val model: NoteViewModel,
    private val insertedNote: Note
) {
    suspend fun run() {
        model._isProcessing.value = false
        model._selectedNote.value = insertedNote
    }
}
