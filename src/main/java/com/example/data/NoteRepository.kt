/*
 * Hands every note read and write straight to NoteDao, so callers reach the notes table in one
 * place.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class NoteRepository(private val noteDao: NoteDao) {
    /**
     * Created once, so every collector shares this one query Flow.
     */
    val allNotes: Flow<List<Note>> = noteDao.getAllNotes()

    fun searchNotes(query: String): Flow<List<Note>> = noteDao.searchNotes(query)

    suspend fun insert(note: Note): Long = noteDao.insert(note)

    suspend fun update(note: Note) = noteDao.update(note)

    suspend fun delete(note: Note) = noteDao.delete(note)

    suspend fun getNoteById(id: Int): Note? = noteDao.getNoteById(id)
}
