/*
 * Holds the optional list of parts that makes up one message body.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Content(
    val parts: List<Part>? = null
)
