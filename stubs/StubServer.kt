// Stand-in for the account and AI server that AuthPaymentClient talks to (api/register, api/login,
// api/status, api/transcribe, api/transcribe_consume, api/feedback). Accounts live in memory; every
// account is unpaid (not VIP, 0 trial minutes) until a test's own call to grant() says otherwise.
// The "AI" only restates its input: it is not a model.
package com.example.stubs

import com.example.api.ConsumeRequest
import com.example.api.ConsumeResponse
import com.example.api.FeedbackRequest
import com.example.api.FeedbackResponse
import com.example.api.LoginRequest
import com.example.api.LoginResponse
import com.example.api.RegisterRequest
import com.example.api.RegisterResponse
import com.example.api.RetrofitClient
import com.example.api.StatusRequest
import com.example.api.StatusResponse
import com.example.api.TranscribeRequest
import com.example.api.TranscribeResponse
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StubServer {
    class Account(
        val email: String,
        val password: String,
        val deviceId: String,
        val referralEmail: String?,
        var isPro: Boolean = false,
        var expireDate: String? = null,
        var trialMinutes: Int = 0,
        var token: String? = null
    )

    val accounts = java.util.concurrent.ConcurrentHashMap<String, Account>()
    val feedback = java.util.concurrent.CopyOnWriteArrayList<FeedbackRequest>()
    private val server = MockWebServer()

    /** Starts the server on 127.0.0.1 at a free port (never 8080) and returns its base URL. */
    val url: String by lazy {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        "http://127.0.0.1:${server.port}/"
    }

    /** A test's own grant: the only way an account gets trial minutes or VIP. */
    fun grant(email: String, trialMinutes: Int = 0, isPro: Boolean = false, expireDate: String? = null) {
        accounts.getValue(email).also { it.trialMinutes = trialMinutes; it.isPro = isPro; it.expireDate = expireDate }
    }

    fun reset() {
        accounts.clear()
        feedback.clear()
    }

    private inline fun <reified T> read(request: RecordedRequest): T =
        RetrofitClient.moshi.adapter(T::class.java).fromJson(request.body.readUtf8())!!

    private inline fun <reified T> json(body: T): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(RetrofitClient.moshi.adapter(T::class.java).toJson(body))

    private fun signedIn(email: String, token: String): Account? = accounts[email]?.takeIf { it.token != null && it.token == token }

    private fun handle(request: RecordedRequest): MockResponse = when (request.path) {
        "/api/register" -> read<RegisterRequest>(request).let { req ->
            if (accounts.putIfAbsent(req.email, Account(req.email, req.password, req.device_id, req.referral_email)) != null) {
                json(RegisterResponse(false, "Email already registered"))
            } else {
                json(RegisterResponse(true, "Registered ${req.email}", trialMinutes = 0))
            }
        }
        "/api/login" -> read<LoginRequest>(request).let { req ->
            val account = accounts[req.email]?.takeIf { it.password == req.password }
            if (account == null) {
                json(LoginResponse(false, "Wrong email or password"))
            } else {
                account.token = UUID.randomUUID().toString()
                json(LoginResponse(true, "Welcome", account.token, account.isPro, account.trialMinutes, account.expireDate))
            }
        }
        "/api/status" -> read<StatusRequest>(request).let { req ->
            val account = signedIn(req.email, req.sessionToken)
            if (account == null) json(StatusResponse(false, "Session expired", errorCode = "AUTH_EXPIRED"))
            else json(StatusResponse(true, null, account.isPro, account.expireDate, account.trialMinutes))
        }
        "/api/transcribe" -> read<TranscribeRequest>(request).let { req ->
            val account = signedIn(req.email, req.sessionToken)
            when {
                account == null -> json(TranscribeResponse(false, "Session expired"))
                !spend(account, req.durationSeconds ?: 0) -> json(TranscribeResponse(false, "No trial minutes left"))
                else -> json(organise(req).copy(trialMinutesLeft = account.trialMinutes))
            }
        }
        "/api/transcribe_consume" -> read<ConsumeRequest>(request).let { req ->
            val account = signedIn(req.email, req.sessionToken)
            when {
                account == null -> json(ConsumeResponse(false, "Session expired", errorCode = "AUTH_EXPIRED"))
                !spend(account, req.durationSeconds) -> json(ConsumeResponse(false, "No trial minutes left", account.isPro, account.trialMinutes))
                else -> json(ConsumeResponse(true, null, account.isPro, account.trialMinutes))
            }
        }
        "/api/feedback" -> read<FeedbackRequest>(request).let { req ->
            feedback.add(req)
            json(FeedbackResponse(true, "Feedback #${feedback.size} received"))
        }
        else -> MockResponse().setResponseCode(404)
    }

    /** Spends the duration rounded up to whole minutes; refused when neither VIP nor minutes are left. */
    @Synchronized
    private fun spend(account: Account, durationSeconds: Int): Boolean {
        if (account.isPro) return true
        if (account.trialMinutes <= 0) return false
        account.trialMinutes = maxOf(0, account.trialMinutes - (durationSeconds + 59) / 60)
        return true
    }

    private fun organise(req: TranscribeRequest): TranscribeResponse {
        val transcript = req.audioBase64?.let {
            "Received ${req.mimeType} audio: ${Base64.getDecoder().decode(it).size} bytes, ${req.durationSeconds} seconds."
        } ?: req.transcript.orEmpty()
        val title = transcript.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(5).joinToString(" ")
        val sentences = transcript.split(Regex("(?<=[.!?。！？])\\s*|\\n+")).map { it.trim() }.filter { it.isNotEmpty() }
        val language = req.outputLang?.takeIf { it != "auto" }?.let { " in $it" }.orEmpty()
        val note = "Organised as ${req.stylePrompt}$language:\n" + sentences.joinToString("\n") { "- $it" }
        return TranscribeResponse(true, null, title, transcript, note)
    }
}
