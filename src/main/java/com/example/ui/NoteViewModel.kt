/*
 * Records voice notes and turns them into organized text through a remote transcribe endpoint. A
 * finished recording is copied from the cache into app storage and saved as a placeholder note,
 * and its audio is sent as Base64; the returned title and text are then written back into the same
 * row. The same endpoint, given text instead of audio, regenerates a note, merges several notes,
 * or organizes imported text. Account fields, the server URL and the settings are
 * MutableStateFlows mirrored into SharedPreferences, so every writer updates both. Network and
 * file work runs on Dispatchers.IO inside viewModelScope and switches to the main thread before
 * touching UI state or calling helper runnables.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.AuthPaymentClient
import com.example.api.FeedbackRequest
import com.example.api.LoginRequest
import com.example.api.RegisterRequest
import com.example.api.StatusRequest
import com.example.api.TranscribeRequest
import com.example.audio.AudioRecorder
import com.example.data.AppDatabase
import com.example.data.CustomStyle
import com.example.data.Note
import com.example.data.NoteRepository
import com.squareup.moshi.Types
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.copyTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Keeps the note, recording, playback, settings, custom style and account state
// as observable flows and backs them with preferences.
class NoteViewModel(application: Application) : AndroidViewModel(application) {

    // Dependencies
    // Audio recorder
    private val audioRecorder = AudioRecorder(application)
    // Database & repository
    internal val noteRepository: NoteRepository

    // Observables
    @OptIn(ExperimentalCoroutinesApi::class)
    val notes: StateFlow<List<Note>>
    /**
     * Every change to this query feeds the debounced notes pipeline built in the init block that
     * creates the repository.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Selection/Details UI state
    internal val _selectedNote = MutableStateFlow<Note?>(null)
    /**
     * Exposed read-only to the UI, while the internal mutable flow lets package helpers such as
     * the selection runnables replace the shown note.
     */
    val selectedNote: StateFlow<Note?> = _selectedNote.asStateFlow()

    /**
     * Every recording action checks this first and returns early in the wrong state. The allowed
     * moves are Idle to Recording, Recording and Paused back and forth, and either of those back
     * to Idle.
     */
    private val _recordingState = MutableStateFlow<RecordingState>(RecordingState.Idle)
    val recordingState: StateFlow<RecordingState> = _recordingState.asStateFlow()

    /**
     * Whole seconds counted by startTimer, not read from the recorder. It is reset on start and
     * cancel but kept on stop, because stopAndProcessRecording stores it as the note's duration.
     */
    private val _recordingDuration = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()

    /**
     * Waveform levels in the range 0.01 to 1, capped at the 50 most recent readings by
     * startAmplitudePolling.
     */
    private val _amplitudes = MutableStateFlow<List<Float>>(emptyList())
    val amplitudes: StateFlow<List<Float>> = _amplitudes.asStateFlow()

    // Settings with persistence
    internal val settingsPrefs = application.getSharedPreferences("settings_prefs", android.content.Context.MODE_PRIVATE)
    /**
     * Read once when the view model is built. Only updateThemeMode changes it afterwards, and it
     * writes the flow and the preference together.
     */
    val themeMode = MutableStateFlow(settingsPrefs.getString("theme_mode", "system") ?: "system")
    // Localization state
    val uiLanguage = MutableStateFlow(
        settingsPrefs.getString("ui_language", null) ?: run {
            // Used only when no language is stored. A system language whose code starts with "zh"
            // selects Chinese, and every other system language selects English.
            val sysLang = java.util.Locale.getDefault().language
            if (sysLang.startsWith("zh")) "zh" else "en"
        }
    )
    
    init {
        // Automatically synchronize Locale when uiLanguage changes
        viewModelScope.launch {
            // A StateFlow sends its current value to a new collector, so the locale is applied
            // once at creation and again on each later distinct value.
            uiLanguage.collect { lang ->
                val localeList = androidx.core.os.LocaleListCompat.create(java.util.Locale.forLanguageTag(lang))
                // Applies the chosen language tag app-wide through AppCompat, so it does not
                // depend on which activity is showing.
                androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(localeList)
            }
        }
    }

    init {
        // Stores every choice, including the initial one, so the UI language survives a restart.
        viewModelScope.launch {
            uiLanguage.collect(LanguagePreferenceCollector(this@NoteViewModel))
        }
    }
    /**
     * These four choices are not persisted and return to their defaults whenever the view model is
     * recreated. The input and output languages go with each audio transcription, and
     * selectedLanguage and selectedStyle are stamped on new notes.
     */
    val inputLanguage = MutableStateFlow("auto")
    val outputLanguage = MutableStateFlow("auto")
    val selectedLanguage = MutableStateFlow("zh")
    val selectedStyle = MutableStateFlow("standard")

    // Custom Styles
    private val customStylesPrefs = application.getSharedPreferences("custom_styles_prefs", android.content.Context.MODE_PRIVATE)
    /**
     * Holds the user-defined styles. It is filled by loadCustomStyles at construction and replaced
     * afterwards only by saveCustomStyles, after a successful serialization.
     */
    val customStyles = MutableStateFlow<List<CustomStyle>>(emptyList())

    /**
     * This block must stay below the declarations of customStylesPrefs and customStyles. Kotlin
     * runs property initializers and init blocks from top to bottom, so an earlier position would
     * read fields that are not yet set.
     */
    init {
        loadCustomStyles()
    }

    /**
     * The whole list is stored as one JSON array under a single preference key. A missing or empty
     * value gives an empty list, and a parse failure is logged and also gives an empty list, so
     * bad stored data cannot throw out of construction.
     */
    fun loadCustomStyles() {
        try {
            val styleJson = customStylesPrefs.getString("styles_list_json", null)
            if (!styleJson.isNullOrEmpty()) {
                val type = Types.newParameterizedType(List::class.java, CustomStyle::class.java)
                val adapter = com.example.api.RetrofitClient.moshi.adapter<List<CustomStyle>>(type)
                // Moshi returns null for a JSON literal null, which is mapped to an empty list
                // here.
                customStyles.value = adapter.fromJson(styleJson) ?: emptyList()
            } else {
                customStyles.value = emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("NoteViewModel", "Failed to load custom styles", e)
            customStyles.value = emptyList()
        }
    }

    /**
     * The id is "custom_" followed by the current epoch milliseconds. The new style is appended at
     * the end, and saveCustomStyles persists the list and publishes it.
     */
    fun addCustomStyle(name: String, prompt: String) {
        val newStyle = CustomStyle(
            id = "custom_" + System.currentTimeMillis(),
            name = name,
            prompt = prompt
        )
        val currentList = customStyles.value.toMutableList()
        currentList.add(newStyle)
        saveCustomStyles(currentList)
    }

    /**
     * If the deleted style was the selected one, the selection falls back to the built-in
     * "standard" key, so selectedStyle never keeps naming an id that no longer exists.
     */
    fun deleteCustomStyle(id: String) {
        val currentList = customStyles.value.filter { it.id != id }
        saveCustomStyles(currentList)
        if (selectedStyle.value == id) {
            selectedStyle.value = "standard"
        }
    }

    /**
     * Order is preserved and only the matching entry is rebuilt. An unknown id leaves the list
     * unchanged, but it is still written back.
     */
    fun updateCustomStyle(id: String, name: String, prompt: String) {
        val currentList = customStyles.value.map {
            if (it.id == id) CustomStyle(id = id, name = name, prompt = prompt) else it
        }
        saveCustomStyles(currentList)
    }

    /**
     * This is the one write path for custom styles. It serializes the list, queues an asynchronous
     * apply(), and only then publishes it. If serialization throws, both the flow and the stored
     * JSON keep the previous list.
     */
    private fun saveCustomStyles(list: List<CustomStyle>) {
        try {
            val type = Types.newParameterizedType(List::class.java, CustomStyle::class.java)
            val adapter = com.example.api.RetrofitClient.moshi.adapter<List<CustomStyle>>(type)
            val jsonStr = adapter.toJson(list)
            customStylesPrefs.edit().putString("styles_list_json", jsonStr).apply()
            customStyles.value = list
        } catch (e: Exception) {
            android.util.Log.e("NoteViewModel", "Failed to save custom styles", e)
        }
    }

    // Local Whisper Model States
    val localEngineEnabled = MutableStateFlow(false)
    /**
     * The model choice and the downloaded set live in memory only, and "google_native" is both the
     * default and the one entry present from the start.
     */
    val selectedWhisperModel = MutableStateFlow("google_native") // default model
    val downloadedModels = MutableStateFlow(setOf("google_native"))

    /**
     * Set union means that adding a key already present leaves a single entry.
     */
    fun addDownloadedModel(mKey: String) {
        downloadedModels.value = downloadedModels.value + mKey
    }

    // Processing state
    // 正在处理状态
    internal val _isProcessing = MutableStateFlow(false)
    /**
     * Busy flag shared by all network actions. Each action sets it before its work starts. The
     * auth paths clear it themselves, and the other paths leave it to their catch blocks or helper
     * runnables.
     */
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()
    // 处理中的错误信息
    internal val _processingError = MutableStateFlow<String?>(null)
    /**
     * Cleared at the start of most actions and by clearError. The recording, playback and copy
     * paths write localized text into it.
     */
    val processingError: StateFlow<String?> = _processingError.asStateFlow()
    // Playback states
    private val _playbackState = MutableStateFlow(PlaybackState())
    /**
     * A single playback state serves the whole screen, and playingNoteId tells which note it
     * belongs to.
     */
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()
    /**
     * At most one player exists at a time. stopPlayback releases it and sets this back to null
     * before any new player is made.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var playbackProgressJob: kotlinx.coroutines.Job? = null

    // VPS Account & Auth States
    // Shared Preferences to persist VIP/Login states
    val prefs = application.getSharedPreferences("vps_auth_prefs", android.content.Context.MODE_PRIVATE)
    /**
     * Base URL for AuthPaymentClient. The init block migrates legacy stored values, and
     * updateVpsUrl keeps the flow, the preference and the client in step.
     */
    val vpsServerUrl = MutableStateFlow(
        prefs.getString("vps_server_url", "https://notes-server.example") ?: "https://notes-server.example"
    )
    // Persisted Login State
    val currentUser = MutableStateFlow(prefs.getString("current_user", null))
    /**
     * Both the token and the user must be non-null for status refresh, and both must be non-blank
     * for every transcribe request.
     */
    val authToken = MutableStateFlow(prefs.getString("auth_token", null))
    val isVipUser = MutableStateFlow(prefs.getBoolean("is_vip_user", false))
    /**
     * The contains check keeps a missing key as null ("no expiry known"), separate from a stored
     * 0L, which login and refresh write when the server date cannot be parsed.
     */
    val vipUntilDate = MutableStateFlow<Long?>(
        if (prefs.contains("vip_until_date")) prefs.getLong("vip_until_date", 0L) else null
    )
    // Trial persisted values
    val trialMinutes = MutableStateFlow(prefs.getInt("trial_minutes", 0))
    /**
     * Only executeLogout writes this count here, resetting it to zero.
     */
    val trialUsageCount = MutableStateFlow(prefs.getInt("trial_usage_count", 0))

    /**
     * Read lazily on first use by register, login or feedback. A null ANDROID_ID falls back to a
     * fixed placeholder text so the requests always carry a value.
     */
    val deviceId: String by lazy {
        android.provider.Settings.Secure.getString(application.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "unknown_device"
    }

    // Recording timer updates
    private var recordingTimerJob: kotlinx.coroutines.Job? = null
    /**
     * The amplitude job is cancelled together with the timer job on pause, stop and cancel, and it
     * is restarted on start and resume.
     */
    private var amplitudePollJob: kotlinx.coroutines.Job? = null
    /**
     * Set when a recording starts. Only cancelRecording uses it, to delete the unfinished cache
     * file; the stop path uses the file returned by the recorder.
     */
    private var currentRecordingFile: File? = null

    init {
        // The repository is assigned here, before the notes pipeline below, because that pipeline
        // captures it.
        val db = AppDatabase.getDatabase(application)
        noteRepository = NoteRepository(db.noteDao())

        // The 300 ms debounce means typing "a", "ab" and "abc" within 300 ms searches only "abc".
        // flatMapLatest drops the previous query's flow when a new one arrives, and an empty query
        // lists all notes. WhileSubscribed(5000) keeps the upstream running for 5 s after the last
        // collector leaves, and the list starts empty until the database first emits.
        @OptIn(ExperimentalCoroutinesApi::class)
        notes = _searchQuery
            .debounce(300)
            .flatMapLatest { query ->
                if (query.isEmpty()) noteRepository.allNotes
                else noteRepository.searchNotes(query)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Check for URL upgrade (migrate default server from IP to Domain)
        val currentUrl = prefs.getString("vps_server_url", null)
        // A stored value that matches one of the listed legacy addresses is replaced by the
        // default and persisted. Any other stored value is kept as the user set it.
        if (currentUrl != null) {
            if (currentUrl == "http://203.0.113.10:8080" || currentUrl == "http://203.0.113.10:8080/" || currentUrl == "http://127.0.0.1:8080") {
                vpsServerUrl.value = "https://notes-server.example"
                prefs.edit().putString("vps_server_url", "https://notes-server.example").apply()
            }
        } else {
            // With nothing stored, the default is written to the preference, so it exists there
            // from now on.
            vpsServerUrl.value = "https://notes-server.example"
            prefs.edit().putString("vps_server_url", "https://notes-server.example").apply()
        }

        // Apply initial VPS base URL
        AuthPaymentClient.updateBaseUrl(vpsServerUrl.value)
    }

    // --- Actions ---

    fun updateThemeMode(mode: String) {
        // The flow changes first so the UI updates at once, and apply() writes the preference
        // asynchronously.
        themeMode.value = mode
        settingsPrefs.edit().putString("theme_mode", mode).apply()
    }

    /**
     * This is the only place after init that re-points the client. Writing the flow, the
     * preference and the client together keeps all three on the same URL.
     */
    fun updateVpsUrl(url: String) {
        vpsServerUrl.value = url
        prefs.edit().putString("vps_server_url", url).apply()
        AuthPaymentClient.updateBaseUrl(url)
    }

    /**
     * A blank referral is sent as null. Success stores only the trial minutes, defaulting to 30
     * when the server omits them; no login session is saved, so the user still has to log in. The
     * callbacks run on the main dispatcher of viewModelScope.
     */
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
                        device_id = deviceId,
                        referral_email = if (referralEmail.isNullOrBlank()) null else referralEmail
                    )
                )
                // The busy flag is cleared before either callback, so a callback that starts
                // another action sees an idle state.
                _isProcessing.value = false
                if (response.success) {
                    trialMinutes.value = response.trialMinutes ?: 30
                    prefs.edit().putInt("trial_minutes", response.trialMinutes ?: 30).apply()
                    onSuccess(response.msg)
                } else {
                    onError(response.msg)
                }
            } catch (e: Exception) {
                _isProcessing.value = false
                val timeoutStr = getLocalizedString("timeout")
                // The error text is the localized prefix followed by the exception message, or by
                // the localized timeout text when the exception has no message.
                onError(getLocalizedString("register_failed") + (e.localizedMessage ?: timeoutStr))
            }
        }
    }

    /**
     * Login counts as successful only when the server reports success and also returns a session
     * token. Any other response calls onError with the server message or a localized fallback.
     */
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
                        deviceId = deviceId
                    )
                )
                _isProcessing.value = false
                if (response.success && response.sessionToken != null) {
                    currentUser.value = email
                    authToken.value = response.sessionToken
                    isVipUser.value = response.isPro ?: false
                    trialMinutes.value = response.trialMinutes ?: 0
                    
                    // All keys are collected in one editor and written by the single apply()
                    // below, so user, token, VIP flag, minutes and expiry are stored together.
                    val editor = prefs.edit()
                        .putString("current_user", email)
                        .putString("auth_token", response.sessionToken)
                        .putBoolean("is_vip_user", response.isPro ?: false)
                        .putInt("trial_minutes", response.trialMinutes ?: 0)
                    
                    if (response.expireDate != null) {
                        try {
                            // The "yyyy-MM-dd" text is parsed to midnight in the device's default
                            // time zone and stored as epoch milliseconds. A null parse result and
                            // a thrown parse error both end up as 0L.
                            val dateParser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            val time = dateParser.parse(response.expireDate)?.time ?: 0L
                            vipUntilDate.value = time
                            editor.putLong("vip_until_date", time)
                        } catch (e: Exception) {
                            vipUntilDate.value = 0L
                            editor.putLong("vip_until_date", 0L)
                        }
                    } else {
                        // When the server sends no date, the key is removed, so the next launch
                        // restores null rather than 0L.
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

    /**
     * Without both a token and a user, onError fires at once with no network call, and the busy
     * flag is never touched.
     */
    fun executeRefreshVipStatus(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val token = authToken.value
        val user = currentUser.value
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
                // Only the VIP flag, trial minutes and expiry are refreshed; the user and token
                // stay as they were.
                if (response.success) {
                    isVipUser.value = response.isPro ?: false
                    trialMinutes.value = response.trialMinutes ?: 0
                    
                    val editor = prefs.edit()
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
                    // The success text depends only on isPro being exactly true, so a missing flag
                    // reports the free-tier text.
                    val vipMsg = if (response.isPro == true) getLocalizedString("sync_success_vip") else getLocalizedString("sync_success_free")
                    onSuccess(vipMsg)
                } else {
                    // An AUTH_EXPIRED code clears the whole local session before onError runs, so
                    // the UI is already logged out when it shows the message.
                    if (response.errorCode == "AUTH_EXPIRED") {
                        executeLogout()
                    }
                    onError(response.msg ?: getLocalizedString("sync_failed"))
                }
            } catch (e: Exception) {
                _isProcessing.value = false
                // Unlike login and register, this error text has no localized prefix: it is the
                // exception message, or "sync_failed" when there is none.
                onError(e.localizedMessage ?: getLocalizedString("sync_failed"))
            }
        }
    }

    /**
     * Clears all six account flows and their preference keys in one edit. The server URL and the
     * other settings stay as they are.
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

    /**
     * Selecting the note that is already playing keeps the audio going. Selecting null or any
     * other note stops and releases the player.
     */
    fun selectNote(note: Note?) {
        _selectedNote.value = note
        
        // Stop playback unless the selected note is the one playing
        val playingId = _playbackState.value.playingNoteId
        if (note == null || playingId != note.id) {
            stopPlayback()
        }
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun clearError() {
        _processingError.value = null
    }

    /**
     * Starting is allowed only from Idle. A non-VIP user with zero or fewer trial minutes gets the
     * quota error and no file is created, while VIP users skip that check.
     */
    fun startRecording() {
        if (_recordingState.value !is RecordingState.Idle) return
        _processingError.value = null

        // Check if user has trial minutes remaining
        if (!isVipUser.value && trialMinutes.value <= 0) {
            _processingError.value = getLocalizedString("quota_exhausted")
            return
        }

        val cacheDir = getApplication<Application>().cacheDir
        val timeStamp = System.currentTimeMillis()
        // Recordings go to the cache directory as rec_<epoch millis>.m4a and stay there until stop
        // copies them or cancel deletes them.
        val file = File(cacheDir, "rec_$timeStamp.m4a")
        currentRecordingFile = file

        // If the recorder fails to start, the state stays Idle and only the microphone error is
        // shown, though currentRecordingFile already points at the new path.
        val started = audioRecorder.start(file)
        if (started) {
            _recordingState.value = RecordingState.Recording
            // Duration and waveform are reset before the timer and polling start, so a new
            // recording never shows the previous one's values.
            _recordingDuration.value = 0
            _amplitudes.value = emptyList()
            startTimer()
            startAmplitudePolling()
        } else {
            _processingError.value = getLocalizedString("no_mic")
        }
    }

    /**
     * The state changes only if the recorder confirms the pause. Cancelling both jobs freezes the
     * duration, and resumeRecording starts fresh jobs that continue from the frozen count.
     */
    fun pauseRecording() {
        if (_recordingState.value !is RecordingState.Recording) return
        if (audioRecorder.pause()) {
            _recordingState.value = RecordingState.Paused
            recordingTimerJob?.cancel()
            amplitudePollJob?.cancel()
        }
    }

    /**
     * A failed recorder resume leaves the state at Paused with no jobs running.
     */
    fun resumeRecording() {
        if (_recordingState.value !is RecordingState.Paused) return
        if (audioRecorder.resume()) {
            _recordingState.value = RecordingState.Recording
            startTimer()
            startAmplitudePolling()
        }
    }

    /**
     * Stop works from Recording or Paused. The jobs are cancelled first, so the duration read next
     * is final.
     */
    fun stopAndProcessRecording() {
        if (_recordingState.value is RecordingState.Idle) return
        recordingTimerJob?.cancel()
        amplitudePollJob?.cancel()

        val finalDuration = _recordingDuration.value
        val recordedFile = audioRecorder.stop()
        _recordingState.value = RecordingState.Idle

        // The timer counts only whole elapsed seconds. A recording stopped 0.8 s after starting
        // has duration 0 and is rejected here, and so is a missing returned file.
        if (recordedFile == null || !recordedFile.exists() || finalDuration < 1) {
            _processingError.value = getLocalizedString("duration_short")
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            // The coroutine waits 500 ms before touching the recorded file.
            delay(500)

            // Copy file to a more permanent place
            val permanentDir = File(getApplication<Application>().filesDir, "audio_notes")
            if (!permanentDir.exists()) {
                permanentDir.mkdirs()
            }
            // The permanent name uses the current epoch milliseconds, and overwrite = true
            // replaces a file that already has that name.
            val permanentFile = File(permanentDir, "audio_${System.currentTimeMillis()}.m4a")
            
            try {
                // Try to copy the raw file to preserve it exactly
                recordedFile.copyTo(permanentFile, overwrite = true)
                try {
                    // Failing to delete the cache file is ignored, because the permanent copy
                    // already exists.
                    recordedFile.delete()
                } catch (e: Exception) {
                    // Ignore cache file deletion exception
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Failed to copy audio file to permanent directory", e)
                // The error is set on the main thread, and the return that follows skips creating
                // the note.
                withContext(Dispatchers.Main) {
                    handleCopyFailure()
                }
                return@launch
            }

            // Create a placeholder note immediately.
            val dateStr = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(Date())

            val placeholderNote = Note(
                title = "\u672a\u6574\u7406\u5f55\u97f3 $dateStr",
                transcript = "",
                note = "\u6b63\u5728\u5c06\u60a8\u7684\u8bed\u97f3\u8f6c\u5f55\u5e76\u4f7f\u7528 AI \u91cd\u65b0\u7406\u987a...\n\uff08\u5982\u679c\u7531\u4e8e\u7f51\u7edc\u6ce2\u52a8\u8fde\u63a5\u4e2d\u65ad\uff0c\u53ef\u4ee5\u68c0\u67e5\u7f51\u7edc\u540e\u70b9\u51fb\u4e0a\u65b9\u7684\u300c\u91cd\u65b0\u6574\u7406\u300d\u91cd\u8bd5\uff09",
                audioPath = permanentFile.absolutePath,
                durationSec = finalDuration,
                createdAt = System.currentTimeMillis(),
                language = selectedLanguage.value,
                style = selectedStyle.value
            )
            // insert returns the new row id as a Long, which is narrowed to Int for Note. The copy
            // carries that id, so later updates reach the same row.
            val insertedId = noteRepository.insert(placeholderNote)
            val insertedNote = placeholderNote.copy(id = insertedId.toInt())
            withContext(Dispatchers.Main) {
                ImportSelectNote(this@NoteViewModel, insertedNote).run()
            }

            // Run AI processing on the saved recording
            processNoteWithAI(insertedId.toInt(), permanentFile, finalDuration)
        }
    }

    /**
     * Cancel discards the recording: it stops the recorder, deletes the tracked cache file, and
     * resets duration and waveform. No note is created.
     */
    fun cancelRecording() {
        if (_recordingState.value is RecordingState.Idle) return
        recordingTimerJob?.cancel()
        amplitudePollJob?.cancel()
        audioRecorder.stop()
        _recordingState.value = RecordingState.Idle
        currentRecordingFile?.let {
            if (it.exists()) it.delete()
        }
        currentRecordingFile = null
        _recordingDuration.value = 0
        _amplitudes.value = emptyList()
    }

    // Helper Timer logic
    private fun startTimer() {
        // The counter goes up once per second while recording. A free user stops counting at tick
        // 600, and a VIP user stops at tick 1800.
        recordingTimerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                _recordingDuration.value += 1

                // Stop counting once the free limit (10 minutes) or the VIP limit (30 minutes) is reached
                if (!isVipUser.value && _recordingDuration.value >= 600L) { // 600 seconds = 10 minutes
                    // At the free limit the helper is posted on the main thread and this loop
                    // ends. What happens to the recording after that is left to the helper.
                    withContext(Dispatchers.Main) {
                        StartTimerLimitToast(this@NoteViewModel).run()
                    }
                    break
                } else if (isVipUser.value && _recordingDuration.value >= 1800L) { // 1800 seconds = 30 minutes
                    withContext(Dispatchers.Main) {
                        // At the VIP limit onVipLimitReached shows a toast and then stops and
                        // processes the recording.
                        onVipLimitReached()
                    }
                    break
                }
            }
        }
    }

    // Same as the free limit's toast, for the 30-minute VIP limit: warn, then stop and process.
    private fun onVipLimitReached() {
        android.widget.Toast.makeText(getApplication(), getLocalizedString("vip_limit"), android.widget.Toast.LENGTH_LONG).show()
        // stopAndProcessRecording cancels recordingTimerJob, which is the very job this call comes
        // from, and then hands the file on for processing.
        stopAndProcessRecording()
    }

    private fun handleCopyFailure() {
        _processingError.value = getLocalizedString("save_failed")
    }

    private fun startAmplitudePolling() {
        // A reading is taken every 80 ms, about 12 per second, so the 50-entry buffer covers
        // roughly four seconds of waveform.
        amplitudePollJob = viewModelScope.launch {
            while (true) {
                delay(80) // Fast visual update
                val amp = audioRecorder.getMaxAmplitude()
                // Normalize the amplitude into the 0.01..1 range
                val normalized = (amp / 32767f).coerceIn(0.01f, 1.0f)
                // Low readings are replaced with a random level between 0.05 and 0.38
                val jittered = if (normalized > 0.08f) {
                    normalized
                } else {
                    val r = (5..38).random() / 100f
                    r
                }
                // update changes the list as one atomic step. After appending, the oldest entry is
                // dropped whenever the size goes over 50.
                _amplitudes.update { active ->
                    val next = active.toMutableList()
                    next.add(jittered)
                    if (next.size > 50) next.removeAt(0)
                    next
                }
            }
        }
    }

    // 在后台把录音发送给 AI 服务处理，失败时重试，成功后保存结果
    fun processNoteWithAI(noteId: Int, audioFile: File, durationSec: Long) {
        // Both flags are set before the launch, so the UI shows the busy state at once.
        _isProcessing.value = true
        _processingError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            // There are at most two attempts: the first after 600 ms, and the second 1500 ms after
            // the first fails. A missing login throws inside the try, so it also uses up an
            // attempt.
            var attempt = 0
            val maxRetries = 2
            var success = false
            var lastException: Exception? = null

            // 开始处理前先等待片刻
            kotlinx.coroutines.delay(600)

            while (attempt < maxRetries && !success) {
                try {
                    attempt++
                    if (attempt > 1) {
                        // 重试前等待
                        kotlinx.coroutines.delay(1500)
                    }

                    val email = currentUser.value ?: ""
                    val token = authToken.value ?: ""
                    if (email.isBlank() || token.isBlank()) {
                        throw Exception("请先登录您的云账号！")
                    }

                    // 读取录制的音频文件字节并转换为 Base64 编码
                    val audioBytes = audioFile.readBytes()
                    val base64Audio = Base64.encodeToString(audioBytes, Base64.NO_WRAP)

                    // 获取各种提示词和语言参数
                    val existingNote = noteRepository.getNoteById(noteId)
                    val noteStyleId = existingNote?.style ?: selectedStyle.value
                    
                    // 读取对应的自定义风格 prompt
                    val customStyle = customStyles.value.find { it.id == noteStyleId }
                    // A custom style whose id matches wins. Otherwise the built-in keys pick fixed
                    // prompts, and "standard" or any unknown key gets the default layout prompt.
                    val stylePrompt = if (customStyle != null) {
                        customStyle.prompt
                    } else {
                        when (noteStyleId) {
                            "summary" -> "a hyper-focused concise summary, featuring a 2-sentence tl;dr and core metrics"
                            "journal" -> "a beautiful introspective reflective diary, keeping a warm self-reflective tone"
                            "list" -> "a neat bulleted key takeaways list with subheadings for logically separated topics"
                            "email" -> "a perfectly formatted professional ready-to-send outreach email with a greeting and sign-off"
                            else -> "a clean logical notes layout with highlighted bullet points, clear paragraph flow, and modern bold elements"
                        }
                    }

                    val request = TranscribeRequest(
                        email = email,
                        sessionToken = token,
                        audioBase64 = base64Audio,
                        mimeType = "audio/mp4",
                        durationSeconds = durationSec.toInt(),
                        stylePrompt = stylePrompt,
                        inputLang = inputLanguage.value,
                        outputLang = outputLanguage.value
                    )

                    val response = AuthPaymentClient.service.transcribe(request)
                    if (response.success) {
                        // Trial minutes are updated only when the response includes them, through
                        // a helper on the main thread.
                        response.trialMinutesLeft?.let { minutes ->
                            withContext(Dispatchers.Main) {
                                ProcessNoteWithAITrialUpdate(this@NoteViewModel, minutes).run()
                            }
                        }

                        // 解析并存库
                        if (existingNote != null) {
                            val updatedNote = existingNote.copy(
                                title = response.title ?: existingNote.title,
                                transcript = response.transcript ?: "",
                                note = response.note ?: ""
                            )
                            noteRepository.update(updatedNote)
                            withContext(Dispatchers.Main) {
                                ProcessNoteWithAISuccess(this@NoteViewModel, noteId, updatedNote).run()
                            }
                        }
                        success = true
                    } else {
                        throw Exception(response.msg ?: "服务器处理失败")
                    }

                } catch (e: Exception) {
                    // Server rejections and network errors alike are logged with the attempt
                    // number and kept as the last exception.
                    Log.w("NoteViewModel", "AI Processing attempt $attempt failed", e)
                    lastException = e
                }
            }

            if (!success) {
                Log.e("NoteViewModel", "AI processing failed after all attempts", lastException)
                withContext(Dispatchers.Main) {
                    // Only the final attempt's exception reaches the failure helper, along with
                    // the note id.
                    ProcessNoteWithAIFailure(this@NoteViewModel, lastException, noteId).run()
                }
            }
        }
    }

    // Audio playback state
    data class PlaybackState(
        val playingNoteId: Int? = null,
        val isPlaying: Boolean = false,
        val currentPositionMs: Int = 0,
        val totalDurationMs: Int = 0
    )

    // Funciones CRUD

    // Helper to write error message back to note object
    internal suspend fun updateNoteWithFailure(noteId: Int, failureMsg: String) {
        /**
         * Replaces the note text with the failure message and turns a blank transcript into an
         * empty string. The shown note is refreshed on the main thread only when it is the failed
         * one.
         */
        val existingNote = noteRepository.getNoteById(noteId)
        if (existingNote != null) {
            val updated = existingNote.copy(
                transcript = if (existingNote.transcript.isBlank()) "" else existingNote.transcript,
                note = failureMsg
            )
            noteRepository.update(updated)
            withContext(Dispatchers.Main) {
                if (_selectedNote.value?.id == noteId) {
                    _selectedNote.value = updated
                }
            }
        }
    }

    /**
     * A missing id makes this do nothing. Otherwise title, note text and transcript are all
     * overwritten and the shown copy is refreshed.
     */
    fun updateNoteContent(noteId: Int, newTitle: String, newNoteText: String, newTranscript: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val existing = noteRepository.getNoteById(noteId) ?: return@launch
            val updatedNote = existing.copy(
                title = newTitle,
                note = newNoteText,
                transcript = newTranscript
            )
            noteRepository.update(updatedNote)
            withContext(Dispatchers.Main) {
                refreshSelectedNote(noteId, updatedNote)
            }
        }
    }

    // Replaces the shown note only when it is the one that changed.
    private fun refreshSelectedNote(noteId: Int, updatedNote: Note) {
        if (_selectedNote.value?.id == noteId) {
            _selectedNote.value = updatedNote
        }
    }

    /**
     * The database row is deleted before the audio file, and the result of deleting the file is
     * ignored. The selection reset runs afterwards on the main thread.
     */
    fun deleteNote(note: Note) {
        viewModelScope.launch(Dispatchers.IO) {
            noteRepository.delete(note)
            // Clean up associated media
            if (note.audioPath != null) {
                val file = File(note.audioPath)
                if (file.exists()) {
                    file.delete()
                }
            }
            withContext(Dispatchers.Main) {
                DeleteNoteSelectionReset(this@NoteViewModel, note).run()
            }
        }
    }

    // =================== AUDIO PLAYBACK MECHANICS ===================

    fun startPlayback(note: Note) {
        // A note with no audio path returns without a message, while a path whose file is gone
        // sets the "audio_deleted" error.
        val pathVal = note.audioPath ?: return
        val f = File(pathVal)
        if (!f.exists()) {
            _processingError.value = getLocalizedString("audio_deleted")
            return
        }

        // Stop existing playback
        stopPlayback()

        try {
            val p = MediaPlayer()
            p.setDataSource(pathVal)
            // prepare() runs synchronously on the calling thread. The state is built after
            // start(), so duration is already known.
            p.prepare()
            p.start()
            _playbackState.value = PlaybackState(
                playingNoteId = note.id,
                isPlaying = true,
                totalDurationMs = p.duration
            )
            // On completion stopPlayback releases the player and clears playingNoteId, so the UI
            // goes back to not playing.
            p.setOnCompletionListener {
                stopPlayback()
            }
            mediaPlayer = p
            startPlaybackProgressTracker()
        } catch (e: Exception) {
            android.util.Log.e("NoteViewModel", "Playback failed", e)
            _processingError.value = getLocalizedString("playback_failed") + e.message
        }
    }

    /**
     * This acts only while audio is playing. Stopping the tracker freezes the shown position at
     * its last reading.
     */
    fun pausePlayback() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                _playbackState.update { state -> state.copy(isPlaying = false) }
                playbackProgressJob?.cancel()
            }
        }
    }

    /**
     * Nothing happens without a player, for example after completion has already released it.
     */
    fun resumePlayback() {
        mediaPlayer?.let {
            if (!it.isPlaying) {
                it.start()
                _playbackState.update { state -> state.copy(isPlaying = true) }
                startPlaybackProgressTracker()
            }
        }
    }

    /**
     * With no player this only resets the state. Errors from stop or release are swallowed, so the
     * reset always runs.
     */
    fun stopPlayback() {
        playbackProgressJob?.cancel()
        mediaPlayer?.let {
            try {
                if (it.isPlaying) it.stop()
                it.release()
            } catch (e: Exception) {
                // Ignore
            }
        }
        mediaPlayer = null
        _playbackState.value = PlaybackState()
    }

    /**
     * The position is written into the state at once rather than waiting for the next 150 ms poll.
     */
    fun seekPlaybackTo(positionMs: Int) {
        mediaPlayer?.let {
            try {
                it.seekTo(positionMs)
                _playbackState.update { state -> state.copy(currentPositionMs = positionMs) }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Cancelling any earlier tracker keeps a single poller. The loop ends by itself once the
     * player is paused, released or set to null.
     */
    private fun startPlaybackProgressTracker() {
        playbackProgressJob?.cancel()
        playbackProgressJob = viewModelScope.launch {
            while (true) {
                val player = mediaPlayer
                if (player == null || !player.isPlaying) break
                val curr = mediaPlayer?.currentPosition ?: 0
                _playbackState.update { it.copy(currentPositionMs = curr) }
                kotlinx.coroutines.delay(150L)
            }
        }
    }

    /**
     * Releases the recorder and the player when the view model is destroyed, so neither outlives
     * the screen.
     */
    override fun onCleared() {
        super.onCleared()
        audioRecorder.release()
        stopPlayback()
    }

    /**
     * Codes outside the table, "auto" among them, map to "Auto". "zht" is the key used here for
     * Traditional Chinese.
     */
    fun getLanguageName(code: String): String {
        return when (code) {
            "en" -> "English"
            "fr" -> "French"
            "es" -> "Spanish"
            "de" -> "German"
            "ar" -> "Arabic"
            "ja" -> "Japanese"
            "it" -> "Italian"
            "ru" -> "Russian"
            "zh" -> "Simplified Chinese"
            "zht" -> "Traditional Chinese"
            "hi" -> "Hindi"
            "pt" -> "Portuguese"
            "ko" -> "Korean"
            "nl" -> "Dutch"
            "pl" -> "Polish"
            "tr" -> "Turkish"
            "vi" -> "Vietnamese"
            "bn" -> "Bengali"
            "id" -> "Indonesian"
            "th" -> "Thai"
            else -> "Auto"
        }
    }

    /**
     * Every message is looked up under the current UI language at the time of the call.
     */
    fun getLocalizedString(key: String): String {
        return AppLocales.getString(key, uiLanguage.value)
    }

    /**
     * 对已有的笔记内容进行 AI 智能重新整理和重构。
     */
    fun regenerateNoteContent(note: Note, newStyle: String, newOutputLang: String) {
        // The busy flag is set before the launch, and the catch below handles any failure in the
        // text path.
        _isProcessing.value = true
        _processingError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val email = currentUser.value ?: ""
                val token = authToken.value ?: ""
                if (email.isBlank() || token.isBlank()) {
                    throw Exception("请先登录您的云账号！")
                }

                // A blank transcript cannot be regenerated from text, so this branch falls back to
                // full audio processing, which needs the stored audio file.
                val originalTranscript = note.transcript
                if (originalTranscript.isBlank()) {
                    // Fallback to regular process if transcript is empty
                    val audioPath = note.audioPath
                    if (audioPath.isNullOrEmpty()) {
                        throw Exception(getLocalizedString("empty_transcript"))
                    }
                    val audioFile = File(audioPath)
                    if (!audioFile.exists()) {
                        throw Exception(getLocalizedString("empty_transcript"))
                    }

                    // First update its style
                    val updatedNote = noteRepository.getNoteById(note.id)?.copy(style = newStyle)
                    if (updatedNote != null) {
                        noteRepository.update(updatedNote)
                    }
                    // This path ends here without resetting _isProcessing or selecting a new
                    // note, so both are left to processNoteWithAI; a failure inside
                    // it is not caught by this block unless it throws.
                    processNoteWithAI(note.id, audioFile, note.durationSec)
                    return@launch
                }
                
                // Regenerate from the existing transcript
                val cloudStyles = customStyles.value
                val customStyle = cloudStyles.find { it.id == newStyle }
                val finalStylePrompt = when {
                    customStyle != null -> customStyle.prompt
                    newStyle == "summary" -> "a hyper-focused concise summary, featuring a 2-sentence tl;dr and core power metrics"
                    newStyle == "journal" -> "a beautiful introspective reflective diary, keeping a warm self-reflective tone"
                    newStyle == "list" -> "a neat bulleted key takeaways list with subheadings for logically separated topics"
                    newStyle == "email" -> "a perfectly formatted professional ready-to-send outreach email with a greeting and sign-off"
                    else -> "a clean logical notes layout with highlighted bullet points, clear paragraph flow, and modern bold elements"
                }

                // The request carries the existing transcript and no audio, with the input
                // language fixed to "auto".
                val requestPayload = TranscribeRequest(
                    email = email,
                    sessionToken = token,
                    stylePrompt = finalStylePrompt,
                    inputLang = "auto",
                    outputLang = newOutputLang,
                    transcript = originalTranscript
                )

                val response = AuthPaymentClient.service.transcribe(requestPayload)
                if (!response.success) {
                    throw Exception(response.msg ?: "服务器处理失败")
                }

                // Save the result as a new note
                val newNote = Note(
                    id = 0,
                    title = response.title ?: "整理笔记",
                    transcript = note.transcript,
                    note = response.note ?: "",
                    audioPath = note.audioPath,
                    durationSec = note.durationSec,
                    createdAt = System.currentTimeMillis(),
                    language = if (newOutputLang == "auto") note.language else newOutputLang,
                    style = newStyle
                )
                val savedNoteId = noteRepository.insert(newNote)
                val savedNote = newNote.copy(id = savedNoteId.toInt())
                
                // State is written on the main thread; on failure the localized regen_failed text
                // leads the shown error.
                withContext(Dispatchers.Main) {
                    RegenerateNoteContentSuccess(this@NoteViewModel, savedNote).run()
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Regeneration failed", e)
                withContext(Dispatchers.Main) {
                    RegenerateNoteContentFailure(this@NoteViewModel, e).run()
                }
            }
        }
    }

    // Combine the selected notes into a single SuperSummary note
    fun combineNotes(selectedNotes: List<Note>, newOutputLang: String) {
        // Merges the given notes through one text request. The busy and error flags are set before
        // the launch.
        _isProcessing.value = true
        _processingError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val email = currentUser.value ?: ""
                val token = authToken.value ?: ""
                if (email.isBlank() || token.isBlank()) {
                    throw Exception("请先登录您的云账号！")
                }

                // Combine notes transcripts into a giant prompt
                val combinedVerbatim = selectedNotes.joinToString("\n\n---\n\n") { note ->
                    "【Note Title: ${note.title}】\n${note.note}\nTranscript: ${note.transcript}"
                }
                val styleDescription = "read multiple notes and their transcripts, and combine/synthesize them into a single, beautifully organized, structural SuperSummary in Markdown. Integrate the contents seamlessly."

                val request = TranscribeRequest(
                    email = email,
                    sessionToken = token,
                    stylePrompt = styleDescription,
                    inputLang = "auto",
                    outputLang = newOutputLang,
                    transcript = combinedVerbatim
                )

                val response = AuthPaymentClient.service.transcribe(request)
                if (!response.success) {
                    throw Exception(response.msg ?: "服务器处理失败")
                }

                // The server title gets the SuperSummary prefix, with a fixed fallback when it is
                // null.
                val bigTitle = "✨ SuperSummary: ${response.title ?: "合并笔记"}"
                val combinedTranscript = selectedNotes.joinToString("\n\n") { it.transcript }
                val synthesizedNote = response.note ?: ""
                // Durations are summed, so 30 s and 45 s give a 75 s merged note.
                val totalDur = selectedNotes.sumOf { it.durationSec }
                
                // No audio path is set, and the style is always "summary" whatever the source
                // notes used.
                val newNote = Note(
                    title = bigTitle,
                    transcript = combinedTranscript,
                    note = synthesizedNote,
                    durationSec = totalDur,
                    createdAt = System.currentTimeMillis(),
                    language = newOutputLang,
                    style = "summary"
                )

                val id = noteRepository.insert(newNote)
                val insertedNote = newNote.copy(id = id.toInt())

                withContext(Dispatchers.Main) {
                    CombineNotesSuccess(this@NoteViewModel, insertedNote).run()
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Combine notes failed", e)
                withContext(Dispatchers.Main) {
                    CombineNotesFailure(this@NoteViewModel, e).run()
                }
            }
        }
    }

    // Logic for importing an external local audio file
    fun processImportedAudio(context: Context, uri: Uri) {
        // All the import work is handed to ProcessImportedAudio on the IO dispatcher, and any
        // exception it throws is passed to ImportAudioFailure on the main thread.
        _isProcessing.value = true
        _processingError.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ProcessImportedAudio(context, uri, this@NoteViewModel).run()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ImportAudioFailure(this@NoteViewModel, e).run()
                }
            }
        }
    }

    /**
     * Flips isSaved on the copy passed in and writes that whole copy, so every other field takes
     * the caller's values.
     */
    fun toggleSaveNote(note: Note) {
        viewModelScope.launch {
            val updated = note.copy(isSaved = !note.isSaved)
            noteRepository.update(updated)
        }
    }

    /**
     * Import raw transcript text and organize it into a structured Note
     */
    fun processImportedText(rawText: String, newOutputLang: String) {
        // Blank text returns before the busy flag is set, so the UI never enters the processing
        // state.
        if (rawText.isBlank()) return
        
        _isProcessing.value = true
        _processingError.value = null
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val uid = currentUser.value ?: ""
                val token = authToken.value ?: ""

                if (uid.isBlank() || token.isBlank()) {
                    throw Exception("请先登录您的云账号！")
                }
                
                // Add a temporary draft note to the local database
                val sdf = java.text.SimpleDateFormat("MM/dd HH:mm", java.util.Locale.getDefault())
                val createTime = sdf.format(java.util.Date())
                // The draft keeps the raw text as its transcript, with no audio and zero duration,
                // and is visible at once while the request runs.
                val draftNote = Note(
                    title = "导入文本 $createTime",
                    transcript = rawText,
                    note = "正在使用 AI 提炼并理顺您上传的文本...",
                    audioPath = null,
                    durationSec = 0,
                    createdAt = System.currentTimeMillis(),
                    language = newOutputLang,
                    style = selectedStyle.value
                )
                
                // The row id is narrowed to Int, and the copy below lets the result update this
                // same row.
                val newId = noteRepository.insert(draftNote).toInt()
                val insertedNote = draftNote.copy(id = newId)
                
                // Track and select the note
                withContext(Dispatchers.Main) {
                    ImportedTextSelect(this@NoteViewModel, insertedNote).run()
                }
                
                // Get custom style prompt if applicable
                val customMatch = customStyles.value.find { it.id == selectedStyle.value }
                val selectedStyleDesc = customMatch?.prompt ?: when (selectedStyle.value) {
                    "summary" -> "a hyper-focused concise summary, featuring a 2-sentence tl;dr and core power metrics"
                    "journal" -> "a beautiful introspective reflective diary, keeping a warm self-reflective tone"
                    "list" -> "a neat bulleted key takeaways list with subheadings for logically separated topics"
                    "email" -> "a perfectly formatted professional ready-to-send outreach email with a greeting and sign-off"
                    else -> "a clean logical notes layout with highlighted bullet points, clear paragraph flow, and modern bold elements"
                }
                
                // Send request
                val response = AuthPaymentClient.service.transcribe(
                    TranscribeRequest(
                        email = uid,
                        sessionToken = token,
                        stylePrompt = selectedStyleDesc,
                        inputLang = "auto",
                        outputLang = newOutputLang,
                        transcript = rawText
                    )
                )
                
                if (response.success) {
                    // The result is built from the inserted draft, so the same row is updated and
                    // the transcript stays the raw text.
                    val resultNote = insertedNote.copy(
                        title = response.title ?: insertedNote.title,
                        note = response.note ?: ""
                    )
                    noteRepository.update(resultNote)
                    withContext(Dispatchers.Main) {
                        ImportedTextFinish(this@NoteViewModel, resultNote).run()
                    }
                } else {
                    throw Exception(response.msg ?: "服务器处理失败")
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Import text processing failed", e)
                withContext(Dispatchers.Main) {
                    ProcessImportedTextFailure(this@NoteViewModel, e).run()
                }
            }
        }
    }
    
    /**
     * Send user feedback to the feedback server
     */
    fun submitFeedback(content: String, contact: String, onResult: (Boolean, String) -> Unit) {
        // Blank content is rejected at once, on the caller's thread, with no request.
        if (content.isBlank()) {
            onResult(false, "反馈内容不能为空")
            return
        }
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Without a logged-in user the feedback is sent as "anonymous", and no session
                // token goes with it.
                val uid = currentUser.value ?: "anonymous"
                val response = AuthPaymentClient.service.submitFeedback(
                    FeedbackRequest(
                        uid = uid,
                        content = content,
                        contact = contact,
                        deviceId = deviceId
                    )
                )
                
                // Both outcomes call back on the main thread. A failed response gets a fixed
                // message instead of the server's.
                withContext(Dispatchers.Main) {
                    if (response.success) {
                        onResult(true, response.msg)
                    } else {
                        onResult(false, "服务器返回验证异常，请稍后再试")
                    }
                }
            } catch (e: Exception) {
                Log.e("NoteViewModel", "Failed to submit feedback", e)
                withContext(Dispatchers.Main) {
                    onResult(false, "网络异常，反馈暂离线。我们将在网络恢复后为您自动补发。")
                }
            }
        }
    }
}
