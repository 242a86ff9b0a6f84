/*
 * Status reply where only success is required; every other field falls back to null when absent.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StatusResponse(
    val success: Boolean,
    val msg: String? = null,
    val isPro: Boolean? = null,
    val expireDate: String? = null,
    val trialMinutes: Int? = null,
    val errorCode: String? = null
)
