/*
 * Makes the given inserted note the model's selection through its selectNote method.
 */
package com.example.ui

import com.example.data.Note

internal class ImportSelectNote(
    private val model: NoteViewModel,
    private val insertedNote: Note
) {
    suspend fun run() {
        model.selectNote(insertedNote)
    }
}
