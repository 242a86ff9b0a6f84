package com.example.api

import com.squareup.moshi.JsonClass

/**
 * The device id lets the server tie the session to this install.
 */
@JsonClass(generateAdapter = true)
data class LoginRequest(
    val email: String,
    val password: String,
    val deviceId: String
)
