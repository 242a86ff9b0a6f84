package com.example.api

import com.squareup.moshi.Moshi

/**
 * The one Moshi instance: the api classes and CustomStyle carry generated adapters, so no
 * reflection factory is needed.
 */
object RetrofitClient {
    /**
     * Built once on first use of the object, then shared.
     */
    val moshi: Moshi = Moshi.Builder().build()
}
