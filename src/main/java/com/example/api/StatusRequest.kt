/*
 * Status query body pairing the account email with its session token.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StatusRequest(
    val email: String,
    val sessionToken: String
)
