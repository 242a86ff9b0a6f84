package com.example.api

import com.squareup.moshi.JsonClass

/**
 * Both fields are required; msg is shown to the user on success.
 */
@JsonClass(generateAdapter = true)
data class FeedbackResponse(
    val success: Boolean,
    val msg: String
)
