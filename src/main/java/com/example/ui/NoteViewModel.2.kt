package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.AuthPaymentClient
import com.example.api.LoginRequest
import com.example.api.RegisterRequest
import com.example.api.StatusRequest
import com.example.data.Note
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    // Shared Preferences to persist VIP/Login states
    private val prefs: SharedPreferences = application.getSharedPreferences("auth_vip_prefs", Context.MODE_PRIVATE)

    // Persisted Login State
    val currentUser = MutableStateFlow<String?>(getPrefs().getString("current_user", null))
    val authToken = MutableStateFlow<String?>(getPrefs().getString("auth_token", null))
    val isVipUser = MutableStateFlow(getPrefs().getBoolean("is_vip_user", false))
    /**
     * Zero is stored as "no expiry", so a persisted 0L reads back as null even though the
     * parse-failure paths below write 0L on purpose.
     */
    val vipUntilDate = MutableStateFlow<Long?>(getPrefs().getLong("vip_until_date", 0L).let { if (it == 0L) null else it })

    // Trial persisted values
    val trialMinutes = MutableStateFlow(getPrefs().getInt("trial_minutes", 0))
    val trialUsageCount = MutableStateFlow(getPrefs().getInt("trial_usage_count", 0))

    private val _searchQuery = MutableStateFlow("")

    // Selection/Details UI state
    private val _selectedNote = MutableStateFlow<Note?>(null)
    private val _isProcessing = MutableStateFlow(false)

    // Playback states
    private val _playbackState = MutableStateFlow(PlaybackState())

    fun executeRegister(
        email: String,
        pword: String,
        referralEmail: String?,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val response = AuthPaymentClient.service.register(
                    RegisterRequest(
                        email = email,
                        password = pword,
                        deviceId = getDeviceId(),
                        referralCode = if (referralEmail.isNullOrBlank()) null else referralEmail
                    )
                )
                // Processing is cleared on each path before a callback runs, so callbacks that
                // start another request see it as idle.
                _isProcessing.value = false
                if (response.success) {
                    // A successful response without trialMinutes falls back to 30 here, while
                    // login and status fall back to 0.
                    trialMinutes.value = response.trialMinutes ?: 30
                    getPrefs().edit().putInt("trial_minutes", response.trialMinutes ?: 30).apply()
                    onSuccess(response.msg)
                } else {
                    onError(response.msg)
                }
            } catch (e: Exception) {
                _isProcessing.value = false
                val timeoutStr = getLocalizedString("timeout")
                // When the exception has no message, the localized timeout text takes its place
                // after the failure prefix.
                onError(getLocalizedString("register_failed") + (e.localizedMessage ?: timeoutStr))
            }
        }
    }

    fun executeLogin(
        email: String,
        pword: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val response = AuthPaymentClient.service.login(
                    LoginRequest(
                        email = email,
                        password = pword,
                        deviceId = getDeviceId()
                    )
                )
                _isProcessing.value = false
                // A success flag without a session token counts as a failed login, since later
                // status calls need both the user and the token.
                if (response.success && response.sessionToken != null) {
                    currentUser.value = email
                    authToken.value = response.sessionToken
                    isVipUser.value = response.isPro ?: false
                    trialMinutes.value = response.trialMinutes ?: 0
                    
                    // Every field is written through one editor and applied once, so the persisted
                    // login state changes together rather than key by key.
                    val editor = getPrefs().edit()
                        .putString("current_user", email)
                        .putString("auth_token", response.sessionToken)
                        .putBoolean("is_vip_user", response.isPro ?: false)
                        .putInt("trial_minutes", response.trialMinutes ?: 0)
                    
                    // An expireDate that fails to parse as yyyy-MM-dd stores 0L rather than
                    // clearing the key, unlike the null case, which removes it.
                    if (response.expireDate != null) {
                        try {
                            // A new parser is built for each call because SimpleDateFormat is not
                            // thread-safe; Locale.US keeps the digits and pattern independent of
                            // the device locale.
                            val dateParser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            // A parse that returns null also yields 0L, which the constructor
                            // later maps to null on restart while the live flow keeps 0L.
                            val time = dateParser.parse(response.expireDate)?.time ?: 0L
                            vipUntilDate.value = time
                            editor.putLong("vip_until_date", time)
                        } catch (e: Exception) {
                            vipUntilDate.value = 0L
                            editor.putLong("vip_until_date", 0L)
                        }
                    } else {
                        vipUntilDate.value = null
                        editor.remove("vip_until_date")
                    }
                    editor.apply()
                    onSuccess()
                } else {
                    onError(response.msg ?: getLocalizedString("login_failed_msg"))
                }
            } catch (e: Exception) {
                _isProcessing.value = false
                val timeoutStr = getLocalizedString("timeout")
                onError(getLocalizedString("login_failed") + (e.localizedMessage ?: timeoutStr))
            }
        }
    }

    fun executeRefreshVipStatus(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The token and user are read once here and reused in the coroutine, so a logout during
        // the request does not change which account is queried.
        val token = authToken.value
        val user = currentUser.value
        // Without both values a request cannot be built, so the caller gets an error and no
        // coroutine is started.
        if (token == null || user == null) {
            onError(getLocalizedString("please_login"))
            return
        }

        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val response = AuthPaymentClient.service.getStatus(
                    StatusRequest(
                        email = user,
                        sessionToken = token
                    )
                )
                _isProcessing.value = false
                if (response.success) {
                    isVipUser.value = response.isPro ?: false
                    trialMinutes.value = response.trialMinutes ?: 0
                    
                    val editor = getPrefs().edit()
                        .putBoolean("is_vip_user", response.isPro ?: false)
                        .putInt("trial_minutes", response.trialMinutes ?: 0)
                    
                    if (response.expireDate != null) {
                        try {
                            val dateParser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            val time = dateParser.parse(response.expireDate)?.time ?: 0L
                            vipUntilDate.value = time
                            editor.putLong("vip_until_date", time)
                        } catch (e: Exception) {
                            vipUntilDate.value = 0L
                            editor.putLong("vip_until_date", 0L)
                        }
                    } else {
                        vipUntilDate.value = null
                        editor.remove("vip_until_date")
                    }
                    editor.apply()
                    val vipMsg = if (response.isPro == true) getLocalizedString("sync_success_vip") else getLocalizedString("sync_success_free")
                    onSuccess(vipMsg)
                } else {
                    // Only AUTH_EXPIRED clears the session; other failures leave the stored login
                    // in place so the user can retry.
                    if (response.errorCode == "AUTH_EXPIRED") {
                        // Logout runs before onError, so the caller's error handler already sees
                        // the cleared login state.
                        executeLogout()
                    }
                    onError(response.msg ?: getLocalizedString("sync_failed"))
                }
            } catch (e: Exception) {
                _isProcessing.value = false
                onError(e.localizedMessage ?: getLocalizedString("sync_failed"))
            }
        }
    }

    /**
     * Everything is reset in memory first and then removed from prefs, including trial usage, so
     * the next login starts from empty trial state.
     */
    fun executeLogout() {
        currentUser.value = null
        authToken.value = null
        isVipUser.value = false
        vipUntilDate.value = null
        trialMinutes.value = 0
        trialUsageCount.value = 0
        prefs.edit()
            .remove("current_user")
            .remove("auth_token")
            .remove("is_vip_user")
            .remove("vip_until_date")
            .remove("trial_minutes")
            .remove("trial_usage_count")
            .apply()
    }

    fun selectNote(note: Note?) {
        _selectedNote.value = note
        
        // Stop playback unless the selected note is the one playing
        val playingId = _playbackState.value.playingNoteId
        // Selecting nothing, or any note other than the one playing, stops playback; reselecting
        // the playing note lets it keep playing.
        if (note == null || playingId != note.id) {
            stopPlayback()
        }
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

}
