/*
 * Holds one Retrofit-backed AuthPaymentApiService for the process. It shares a single OkHttp
 * client with 15-second timeouts and basic request logging. updateBaseUrl rebuilds Retrofit and
 * replaces service when the address changes, so callers should read service on each use, because a
 * reference kept earlier still targets the old base URL.
 */
package com.example.api

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object AuthPaymentClient {
    private var currentBaseUrl = "https://api.example/"
    
    private val okHttpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .addInterceptor(okhttp3.logging.HttpLoggingInterceptor().apply {
            level = okhttp3.logging.HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    private var retrofit = Retrofit.Builder()
        .baseUrl(currentBaseUrl)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(RetrofitClient.moshi))
        .build()

    var service: AuthPaymentApiService = retrofit.create(AuthPaymentApiService::class.java)
        private set

    fun updateBaseUrl(newUrl: String) {
        val finalUrl = if (newUrl.endsWith("/")) newUrl else "$newUrl/"
        if (finalUrl == currentBaseUrl) return
        
        try {
            retrofit = Retrofit.Builder()
                .baseUrl(finalUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(RetrofitClient.moshi))
                .build()
            service = retrofit.create(AuthPaymentApiService::class.java)
            // Set only after the build and create calls succeed, so a URL that Retrofit rejects
            // leaves the client, service and stored URL unchanged.
            currentBaseUrl = finalUrl
        } catch (e: Exception) {
            // Ignore malformed URLs and keep the previous one
        }
    }

    fun getBaseUrl(): String = currentBaseUrl
}
