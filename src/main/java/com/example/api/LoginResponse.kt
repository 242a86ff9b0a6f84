package com.example.api

import com.squareup.moshi.JsonClass

/**
 * Only success is required; a login counts only when sessionToken is present too.
 */
@JsonClass(generateAdapter = true)
data class LoginResponse(
    val success: Boolean,
    val msg: String? = null,
    val sessionToken: String? = null,
    val isPro: Boolean? = null,
    val trialMinutes: Int? = null,
    val expireDate: String? = null
)
