package com.example.data

import com.squareup.moshi.JsonClass

/**
 * A style the user wrote: its prompt is sent in place of a built-in one when the style is chosen.
 */
@JsonClass(generateAdapter = true)
data class CustomStyle(
    val id: String,
    val name: String,
    val prompt: String
)
