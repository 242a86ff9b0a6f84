/*
 * Carries one feedback submission; Moshi requires all four fields to be non-null.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedbackRequest(
    val uid: String,
    val content: String,
    val contact: String,
    val deviceId: String
)
