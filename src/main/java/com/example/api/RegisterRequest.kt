/*
 * JSON body for sign-up with credentials, a device id and an optional referral email.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterRequest(
    val email: String,
    val password: String,
    val device_id: String,
    val referral_email: String? = null
)
