/*
 * JSON body for consumeQuota, giving the account email, session token and duration in seconds.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConsumeRequest(
    val email: String,
    val sessionToken: String,
    val durationSeconds: Int
)
