/*
 * JSON reply to consumeQuota. Only success is required, and every other field decodes as null when
 * it is missing.
 */
package com.example.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConsumeResponse(
    val success: Boolean,
    val msg: String? = null,
    val isPro: Boolean? = null,
    val trialMinutesLeft: Int? = null,
    val errorCode: String? = null
)
