package com.example.ui

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.AuthPaymentClient
import com.example.audio.AudioRecorder
import com.example.data.AppDatabase
import com.example.data.CustomStyle
import com.example.data.Note
import com.example.data.NoteRepository
import com.squareup.moshi.Types
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Keeps the note, recording, playback, settings, custom style and account state
// as observable flows and backs them with preferences.
class NoteViewModel(application: Application) : AndroidViewModel(application) {

    private val audioRecorder = AudioRecorder(application)
    private val noteRepository: NoteRepository

    // Observables
    @OptIn(ExperimentalCoroutinesApi::class)
    val notes: StateFlow<List<Note>>
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedNote = MutableStateFlow<Note?>(null)
    val selectedNote: StateFlow<Note?> = _selectedNote.asStateFlow()

    private val _recordingState = MutableStateFlow<RecordingState>(RecordingState.Idle)
    val recordingState: StateFlow<RecordingState> = _recordingState.asStateFlow()

    private val _recordingDuration = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()

    private val _amplitudes = MutableStateFlow<List<Float>>(emptyList())
    val amplitudes: StateFlow<List<Float>> = _amplitudes.asStateFlow()

    // Settings with persistence
    private val settingsPrefs = application.getSharedPreferences("settings_prefs", android.content.Context.MODE_PRIVATE)
    val themeMode = MutableStateFlow(settingsPrefs.getString("theme_mode", "system") ?: "system")
    val uiLanguage = MutableStateFlow(
        settingsPrefs.getString("ui_language", null) ?: run {
            val sysLang = java.util.Locale.getDefault().language
            // With no saved choice, any system language starting with "zh" maps to "zh" and
            // everything else maps to "en".
            if (sysLang.startsWith("zh")) "zh" else "en"
        }
    )
    
    init {
        // Automatically synchronize Locale when uiLanguage changes
        viewModelScope.launch {
            // Each emission, including the initial value, re-applies the application locale.
            // Assigning a new value to uiLanguage is enough to switch the locale. Nothing here
            // writes it to preferences.
            uiLanguage.collect { lang ->
                val localeList = androidx.core.os.LocaleListCompat.create(java.util.Locale.forLanguageTag(lang))
                androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(localeList)
            }
        }
    }
    val inputLanguage = MutableStateFlow("auto")
    val outputLanguage = MutableStateFlow("auto")
    val selectedLanguage = MutableStateFlow("zh")
    val selectedStyle = MutableStateFlow("standard")

    // Custom Styles
    private val customStylesPrefs = application.getSharedPreferences("custom_styles_prefs", android.content.Context.MODE_PRIVATE)
    val customStyles = MutableStateFlow<List<CustomStyle>>(emptyList())

    init {
        loadCustomStyles()
    }

    fun loadCustomStyles() {
        try {
            val styleJson = customStylesPrefs.getString("styles_list_json", null)
            // A missing or empty JSON string gives an empty list. Parse failures are logged and
            // also give an empty list, so the stored data stays in place but is not shown.
            if (!styleJson.isNullOrEmpty()) {
                val type = Types.newParameterizedType(List::class.java, CustomStyle::class.java)
                val adapter = com.example.api.RetrofitClient.moshi.adapter<List<CustomStyle>>(type)
                customStyles.value = adapter.fromJson(styleJson) ?: emptyList()
            } else {
                customStyles.value = emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("NoteViewModel", "Failed to load custom styles", e)
            customStyles.value = emptyList()
        }
    }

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

    fun deleteCustomStyle(id: String) {
        val currentList = customStyles.value.filter { it.id != id }
        saveCustomStyles(currentList)
        // If the deleted style was the selected one, the selection falls back to "standard" so it
        // never points at a style that no longer exists.
        if (selectedStyle.value == id) {
            selectedStyle.value = "standard"
        }
    }

    fun updateCustomStyle(id: String, name: String, prompt: String) {
        val currentList = customStyles.value.map {
            // The style is rebuilt from id, name and prompt only. Any other CustomStyle fields
            // take their constructor defaults.
            if (it.id == id) CustomStyle(id = id, name = name, prompt = prompt) else it
        }
        saveCustomStyles(currentList)
    }

    private fun saveCustomStyles(list: List<CustomStyle>) {
        try {
            val type = Types.newParameterizedType(List::class.java, CustomStyle::class.java)
            val adapter = com.example.api.RetrofitClient.moshi.adapter<List<CustomStyle>>(type)
            val jsonStr = adapter.toJson(list)
            customStylesPrefs.edit().putString("styles_list_json", jsonStr).apply()
            // The in-memory list is only replaced after the JSON has been serialized. If
            // serialization throws, both the flow and the preference keep their old contents.
            customStyles.value = list
        } catch (e: Exception) {
            android.util.Log.e("NoteViewModel", "Failed to save custom styles", e)
        }
    }

    // Local Whisper Model States
    val localEngineEnabled = MutableStateFlow(false)
    val selectedWhisperModel = MutableStateFlow("google_native") // default model
    val downloadedModels = MutableStateFlow(setOf("google_native"))

    fun addDownloadedModel(mKey: String) {
        // This uses set addition, so adding a key that is already present changes nothing.
        downloadedModels.value = downloadedModels.value + mKey
    }

    // Processing state
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()
    private val _processingError = MutableStateFlow<String?>(null)
    val processingError: StateFlow<String?> = _processingError.asStateFlow()
    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()
    private var mediaPlayer: MediaPlayer? = null
    private var playbackProgressJob: kotlinx.coroutines.Job? = null

    // VPS Account & Auth States
    val prefs = application.getSharedPreferences("vps_auth_prefs", android.content.Context.MODE_PRIVATE)
    val vpsServerUrl = MutableStateFlow(
        prefs.getString("vps_server_url", "https://notes-server.example") ?: "https://notes-server.example"
    )
    val currentUser = MutableStateFlow(prefs.getString("current_user", null))
    val authToken = MutableStateFlow(prefs.getString("auth_token", null))
    val isVipUser = MutableStateFlow(prefs.getBoolean("is_vip_user", false))
    /**
     * Null means no expiry has ever been stored. The 0L default is never returned because the key
     * is checked with contains first.
     */
    val vipUntilDate = MutableStateFlow<Long?>(
        if (prefs.contains("vip_until_date")) prefs.getLong("vip_until_date", 0L) else null
    )
    val trialMinutes = MutableStateFlow(prefs.getInt("trial_minutes", 0))
    val trialUsageCount = MutableStateFlow(prefs.getInt("trial_usage_count", 0))

    val deviceId: String by lazy {
        // "unknown_device" is used when ANDROID_ID comes back null. The lookup is lazy and happens
        // on first access.
        android.provider.Settings.Secure.getString(application.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "unknown_device"
    }

    // Recording timer updates
    private var recordingTimerJob: kotlinx.coroutines.Job? = null
    private var amplitudePollJob: kotlinx.coroutines.Job? = null
    private var currentRecordingFile: File? = null

    /**
     * This init block assigns noteRepository and notes, so it has to run before anything reads
     * them. Initializers run in declaration order, which means earlier property initializers and
     * init blocks must not touch these two.
     */
    init {
        val db = AppDatabase.getDatabase(application)
        noteRepository = NoteRepository(db.noteDao())

        // Search queries wait 300 ms after the last change before hitting the repository, and
        // flatMapLatest cancels the previous query's flow, so only the newest text is observed. An
        // empty query falls back to the full note list. The flow keeps running for 5 seconds after
        // the last subscriber leaves, so a quick screen rebuild does not restart it.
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
        if (currentUrl != null) {
            // Only these exact stored values are rewritten to the default server. Any other custom
            // URL the user saved is left as it is.
            if (currentUrl == "http://203.0.113.10:8080" || currentUrl == "http://203.0.113.10:8080/" || currentUrl == "http://127.0.0.1:8080") {
                vpsServerUrl.value = "https://notes-server.example"
                prefs.edit().putString("vps_server_url", "https://notes-server.example").apply()
            }
        } else {
            vpsServerUrl.value = "https://notes-server.example"
            prefs.edit().putString("vps_server_url", "https://notes-server.example").apply()
        }

        // Apply initial VPS base URL
        AuthPaymentClient.updateBaseUrl(vpsServerUrl.value)
    }

    // --- Actions ---

    fun updateThemeMode(mode: String) {
        themeMode.value = mode
        settingsPrefs.edit().putString("theme_mode", mode).apply()
    }

    fun updateVpsUrl(url: String) {
        vpsServerUrl.value = url
        prefs.edit().putString("vps_server_url", url).apply()
        // The flow, the preference and the client are updated together. Skipping the client call
        // would leave requests going to the old server until the next launch.
        AuthPaymentClient.updateBaseUrl(url)
    }

}
