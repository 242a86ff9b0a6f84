/*
 * Transcription request body holding session credentials plus optional audio, transcript,
 * languages and style prompt.
 */
package com.example.api

import com.squareup.moshi.JsonClass

/**
 * Fields after sessionToken default to null, so callers set only what applies.
 */
@JsonClass(generateAdapter = true)
data class TranscribeRequest(
    val email: String,
    val sessionToken: String,
    val audioBase64: String? = null,
    val mimeType: String? = null,
    val durationSeconds: Int? = null,
    val stylePrompt: String? = null,
    val inputLang: String? = null,
    val outputLang: String? = null,
    val transcript: String? = null
)
