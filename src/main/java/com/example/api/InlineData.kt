package com.example.api

import com.squareup.moshi.JsonClass

/**
 * data is Base64 text of the bytes named by mimeType.
 */
@JsonClass(generateAdapter = true)
data class InlineData(
    val mimeType: String? = null,
    val data: String? = null
)
