/*
 * Sign-up reply; trialMinutes defaults to null when the JSON omits it.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterResponse(
    val success: Boolean,
    val msg: String,
    val trialMinutes: Int? = null
)
