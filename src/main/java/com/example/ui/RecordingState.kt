/*
 * The three recorder states that the notes screen switches its controls on.
 */
package com.example.ui

sealed interface RecordingState {
    object Idle : RecordingState
    object Recording : RecordingState
    object Paused : RecordingState
}
