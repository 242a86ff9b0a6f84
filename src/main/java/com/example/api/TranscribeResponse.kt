package com.example.api

import com.squareup.moshi.JsonClass

/**
 * Only success is required; title, transcript and note are null when the server omits them.
 */
@JsonClass(generateAdapter = true)
data class TranscribeResponse(
    val success: Boolean,
    val msg: String? = null,
    val title: String? = null,
    val transcript: String? = null,
    val note: String? = null,
    val trialMinutesLeft: Int? = null
)
