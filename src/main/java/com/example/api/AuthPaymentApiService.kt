/*
 * Declares a Retrofit interface for the account, status, transcription, quota and feedback calls.
 * Every endpoint is a POST with a JSON body and a suspend function, so each must be called from a
 * coroutine.
 */
package com.example.api

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthPaymentApiService {
    @POST("api/register")
    suspend fun register(@Body req: RegisterRequest): RegisterResponse

    @POST("api/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    @POST("api/status")
    suspend fun getStatus(@Body req: StatusRequest): StatusResponse

    @POST("api/transcribe")
    suspend fun transcribe(@Body req: TranscribeRequest): TranscribeResponse

    @POST("api/transcribe_consume")
    suspend fun consumeQuota(@Body req: ConsumeRequest): ConsumeResponse

    @POST("api/feedback")
    suspend fun submitFeedback(@Body req: FeedbackRequest): FeedbackResponse
}
