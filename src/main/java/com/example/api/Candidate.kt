/*
 * Moshi-generated JSON model wrapping an optional Content, which decodes as null when absent.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Candidate(
    val content: Content? = null
)
