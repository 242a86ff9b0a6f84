package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored note: the transcript is what was said or imported, note is the organised text the
 * server returned for it.
 */
@Entity(tableName = "notes")
data class Note(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val title: String,
    val transcript: String,
    val note: String,
    val audioPath: String? = null,
    val durationSec: Long,
    val createdAt: Long,
    val language: String,
    val style: String,
    val isSaved: Boolean = false
)
