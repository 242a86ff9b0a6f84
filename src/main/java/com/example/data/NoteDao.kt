/*
 * Room queries for the notes table. The two list queries return Flows that emit again whenever the
 * table changes; the rest suspend.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface NoteDao {
    @Query("SELECT * FROM notes ORDER BY createdAt DESC")
    fun getAllNotes(): Flow<List<Note>>

    /**
     * Matches the query anywhere in the title, transcript or note text, newest first.
     */
    @Query(
        "SELECT * FROM notes WHERE title LIKE '%' || :query || '%' OR transcript LIKE '%' || :query || '%' " +
            "OR note LIKE '%' || :query || '%' ORDER BY createdAt DESC"
    )
    /**
     * A blank query becomes LIKE '%%', which matches every row, since all three columns are
     * non-null.
     */
    fun searchNotes(query: String): Flow<List<Note>>

    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getNoteById(id: Int): Note?

    @Insert
    suspend fun insert(note: Note): Long

    /**
     * Update and delete find the row by the note's primary key id.
     */
    @Update
    suspend fun update(note: Note)

    @Delete
    suspend fun delete(note: Note)
}
