/*
 * Room database that holds the notes table and is opened once per process through a double-checked
 * singleton.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Note::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao

    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees an instance another thread has
         * fully published.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * One database for the whole process, opened on the application context.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again inside the lock, so two threads that both passed the first check
                // build only one database.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "notes_database")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
