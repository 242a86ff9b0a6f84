/*
 * Builds the whole Compose UI from NoteViewModel's state flows. Each screen collects the flows it
 * needs with lifecycle awareness and turns user actions into view model calls. AudioPenApp picks a
 * screen from the tab index and the selected note, and passes every screen a translate function t
 * built from the UI language. A generic Chips row backs the theme, language and style pickers.
 * Typed text lives in remember blocks, so it is lost when a screen leaves composition. Only the
 * tab index uses rememberSaveable, so it survives configuration changes.
 */
package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.Note
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Order matters: the position in this list is the tab number that AudioPenApp branches on, so 0 is
 * notes and the else branch (3) is feedback.
 */
private val tabs = listOf("tab_notes", "tab_account", "tab_settings", "tab_feedback")
/**
 * Codes of the built-in styles. Each has a matching "style_" key in AppLocales for its label, and
 * the code itself is the value that gets selected.
 */
private val builtInStyles = listOf("standard", "summary", "journal", "list", "email")
/**
 * Language codes offered in the pickers, in display order. Their names come from the view model's
 * getLanguageName, not from AppLocales.
 */
private val languageCodes = listOf(
    "auto", "en", "fr", "es", "de", "ar", "ja", "it", "ru", "zh", "zht",
    "hi", "pt", "ko", "nl", "pl", "tr", "vi", "bn", "id", "th"
)

/**
 * The app's screens: notes (or the open note), account, settings and feedback, with the progress
 * bar and the current error above them. Every label comes from AppLocales in the UI language.
 */
@Composable
fun AudioPenApp(viewModel: NoteViewModel, requestPermission: () -> Unit, hasPermission: Boolean) {
    // Collected here, so the whole tree recomposes with new labels as soon as the UI language
    // changes.
    val lang by viewModel.uiLanguage.collectAsStateWithLifecycle()
    // Recreated on each recomposition with the current lang captured, so the screens can translate
    // without collecting the language themselves.
    val t: (String) -> String = { AppLocales.getString(it, lang) }
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation.
    var tab by rememberSaveable { mutableStateOf(0) }
    val selected by viewModel.selectedNote.collectAsStateWithLifecycle()
    val isProcessing by viewModel.isProcessing.collectAsStateWithLifecycle()
    // The error banner stays on every tab until clearError is called.
    val error by viewModel.processingError.collectAsStateWithLifecycle()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            TabRow(selectedTabIndex = tab) {
                tabs.forEachIndexed { i, key ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t(key)) })
                }
            }
            if (isProcessing) LinearProgressIndicator(Modifier.fillMaxWidth().testTag("progress"))
            error?.let {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = viewModel::clearError) { Text(t("dismiss")) }
                }
            }
            // weight(1f) gives the active screen all the height left after the tabs, the progress
            // bar and the banner.
            Box(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                when (tab) {
                    // While a note is selected, the notes tab shows that note in place of the
                    // list. Switching tabs does not clear the selection, so returning to tab 0
                    // reopens the same note.
                    0 -> selected?.let { NoteScreen(viewModel, it, t) } ?: NotesScreen(viewModel, requestPermission, hasPermission, t)
                    1 -> AccountScreen(viewModel, t)
                    2 -> SettingsScreen(viewModel, t)
                    else -> FeedbackScreen(viewModel, t)
                }
            }
        }
    }
}

@Composable
private fun NotesScreen(viewModel: NoteViewModel, requestPermission: () -> Unit, hasPermission: Boolean, t: (String) -> String) {
    val context = LocalContext.current
    val notes by viewModel.notes.collectAsStateWithLifecycle()
    val query by viewModel.searchQuery.collectAsStateWithLifecycle()
    val recordingState by viewModel.recordingState.collectAsStateWithLifecycle()
    val duration by viewModel.recordingDuration.collectAsStateWithLifecycle()
    val amplitudes by viewModel.amplitudes.collectAsStateWithLifecycle()
    val outputLanguage by viewModel.outputLanguage.collectAsStateWithLifecycle()
    // Ids of the notes ticked for combining. This is held only in this composition, so the ticks
    // clear when the user changes tabs.
    var checked by remember { mutableStateOf(setOf<Int>()) }
    var showImportText by remember { mutableStateOf(false) }
    // GetContent opens the system picker. A cancelled pick delivers null and nothing happens.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.processImportedAudio(context, it) }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The field always shows the view model's searchQuery, and each keystroke goes back
        // through updateSearchQuery.
        OutlinedTextField(query, viewModel::updateSearchQuery, Modifier.fillMaxWidth(), label = { Text(t("search")) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            when (recordingState) {
                // Without microphone permission, a tap only requests it. The user must tap again
                // to start recording once permission is granted.
                RecordingState.Idle -> Button(onClick = { if (hasPermission) viewModel.startRecording() else requestPermission() }) { Text(t("record")) }
                else -> {
                    // duration is in whole seconds: 125 shows as 02:05. Minutes do not wrap at 60,
                    // so 3700 shows as 61:40.
                    Text("%02d:%02d".format(duration / 60, duration % 60), Modifier.testTag("timer"))
                    // Any state other than Idle and Recording is Paused, so this button offers
                    // Resume.
                    if (recordingState == RecordingState.Recording) {
                        Button(onClick = viewModel::pauseRecording) { Text(t("pause")) }
                    } else {
                        Button(onClick = viewModel::resumeRecording) { Text(t("resume")) }
                    }
                    Button(onClick = viewModel::stopAndProcessRecording) { Text(t("stop")) }
                    OutlinedButton(onClick = viewModel::cancelRecording) { Text(t("cancel")) }
                }
            }
        }
        if (recordingState != RecordingState.Idle) {
            // Each amplitude becomes a 4 dp bar whose height is that fraction of the 32 dp row, so
            // values are expected to run from 0 to 1. The bars align to the bottom of the row.
            Row(Modifier.fillMaxWidth().height(32.dp).testTag("levels"), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
                amplitudes.forEach { Box(Modifier.width(4.dp).fillMaxHeight(it).background(MaterialTheme.colorScheme.primary)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { audioPicker.launch("audio/*") }) { Text(t("import_audio")) }
            OutlinedButton(onClick = { showImportText = true }) { Text(t("import_text")) }
            // Enabled from two ticked notes upward. It combines only ticked notes that are in the
            // current list, so a ticked note hidden by a search is left out. The ticks then clear.
            OutlinedButton(enabled = checked.size >= 2, onClick = {
                viewModel.combineNotes(notes.filter { it.id in checked }, outputLanguage)
                checked = emptySet()
            }) { Text(t("combine")) }
        }
        // The paste box's text is remembered only while the box is shown, so after OK or Cancel
        // the next paste starts empty.
        if (showImportText) {
            var text by remember { mutableStateOf("") }
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text(t("paste_text")) })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // OK sends the text as typed, even when blank, together with the current output
                // language.
                Button(onClick = {
                    viewModel.processImportedText(text, outputLanguage)
                    showImportText = false
                }) { Text(t("ok")) }
                OutlinedButton(onClick = { showImportText = false }) { Text(t("cancel")) }
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by note id, so each row keeps its identity when notes are added,
            // removed or reordered.
            items(notes, key = { it.id }) { note ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Builds a new set on every tick, so the state object changes and Compose
                    // recomposes.
                    Checkbox(note.id in checked, { on -> checked = if (on) checked + note.id else checked - note.id })
                    // Only the text column opens the note; the checkbox sits outside the clickable
                    // area.
                    Column(Modifier.weight(1f).clickable { viewModel.selectNote(note) }.padding(vertical = 8.dp)) {
                        Text(note.title, style = MaterialTheme.typography.titleSmall)
                        Text(formatDate(note.createdAt), style = MaterialTheme.typography.bodySmall)
                    }
                    if (note.isSaved) Text("★")
                }
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun NoteScreen(viewModel: NoteViewModel, selected: Note, t: (String) -> String) {
    // The list reflects database changes (a save toggle) that the selection itself does not.
    val notes by viewModel.notes.collectAsStateWithLifecycle()
    // Falls back to the selection when the note is not in the list, for example when a search
    // hides it.
    val note = notes.find { it.id == selected.id } ?: selected
    val playback by viewModel.playbackState.collectAsStateWithLifecycle()
    val outputLanguage by viewModel.outputLanguage.collectAsStateWithLifecycle()
    // Keyed on the whole data class, so any change to the stored note, such as a save toggle,
    // resets these three fields and drops unsaved typing.
    var title by remember(note) { mutableStateOf(note.title) }
    var noteText by remember(note) { mutableStateOf(note.note) }
    var transcript by remember(note) { mutableStateOf(note.transcript) }
    // Keyed on the id only, so the regenerate choices survive updates to this note and reset when
    // another note opens.
    var regenStyle by remember(note.id) { mutableStateOf(note.style) }
    // Starts from the global output language; later changes here do not affect that setting.
    var regenLang by remember(note.id) { mutableStateOf(outputLanguage) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { viewModel.selectNote(null) }) { Text(t("back")) }
            // The chip reflects the stored flag. A toggle goes through the view model, and the new
            // flag arrives back through the notes flow.
            FilterChip(note.isSaved, { viewModel.toggleSaveNote(note) }, { Text(t(if (note.isSaved) "kept" else "keep")) })
            OutlinedButton(onClick = { viewModel.deleteNote(note) }) { Text(t("delete")) }
        }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(t("title")) })
        OutlinedTextField(noteText, { noteText = it }, Modifier.fillMaxWidth(), label = { Text(t("note")) })
        OutlinedTextField(transcript, { transcript = it }, Modifier.fillMaxWidth(), label = { Text(t("transcript")) })
        // Nothing is written while the user types; Save sends all three fields together with the
        // note's id.
        Button(onClick = { viewModel.updateNoteContent(note.id, title, noteText, transcript) }) { Text(t("save")) }

        if (note.audioPath != null) {
            // One playback state is shared by all notes, and these controls treat it as this
            // note's only when playingNoteId matches.
            val playingThis = playback.playingNoteId == note.id
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // One button cycles: it starts this note when another note or none is playing,
                // pauses when this note is playing, and resumes when it is paused.
                Button(onClick = {
                    when {
                        !playingThis -> viewModel.startPlayback(note)
                        playback.isPlaying -> viewModel.pausePlayback()
                        else -> viewModel.resumePlayback()
                    }
                }) { Text(t(if (playingThis && playback.isPlaying) "pause" else "play")) }
                if (playingThis) {
                    OutlinedButton(onClick = viewModel::stopPlayback) { Text(t("stop")) }
                    // Positions are in milliseconds and are shown in whole seconds by integer
                    // division, so 65400 ms shows as 65s.
                    Text("${playback.currentPositionMs / 1000}s / ${playback.totalDurationMs / 1000}s", Modifier.testTag("position"))
                }
            }
            if (playingThis) {
                // The range is floored at 1 ms, so a total of 0 does not give the Slider an empty
                // 0..0 range. Each drag step seeks to the truncated value.
                Slider(
                    value = playback.currentPositionMs.toFloat(),
                    onValueChange = { viewModel.seekPlaybackTo(it.toInt()) },
                    valueRange = 0f..playback.totalDurationMs.coerceAtLeast(1).toFloat(),
                    modifier = Modifier.testTag("seek")
                )
            }
        }

        HorizontalDivider()
        Text(t("style"))
        // These pickers change only the local regenerate choices, never the global style or output
        // language.
        StyleChips(viewModel, regenStyle, t, "regen_style") { regenStyle = it }
        Text(t("output_language"))
        LanguageChips(viewModel, regenLang, "regen_lang") { regenLang = it }
        Button(onClick = { viewModel.regenerateNoteContent(note, regenStyle, regenLang) }) { Text(t("regenerate")) }
    }
}

@Composable
private fun AccountScreen(viewModel: NoteViewModel, t: (String) -> String) {
    val user by viewModel.currentUser.collectAsStateWithLifecycle()
    val isVip by viewModel.isVipUser.collectAsStateWithLifecycle()
    val vipUntil by viewModel.vipUntilDate.collectAsStateWithLifecycle()
    val trialMinutes by viewModel.trialMinutes.collectAsStateWithLifecycle()
    // Holds the text from the last account callback, and only this screen shows it.
    var message by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var referral by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Copied into a local val so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val signedIn = user
        if (signedIn != null) {
            Text(signedIn, style = MaterialTheme.typography.titleMedium)
            Text(t(if (isVip) "vip" else "free"))
            // vipUntil is in epoch milliseconds. It is shown as a date in the device's time zone,
            // with Locale.US fixing the digit style.
            vipUntil?.let { Text("${t("expires")}: ${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it))}") }
            Text("${t("trial_minutes")}: $trialMinutes")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Success and failure both simply show the text that comes back.
                Button(onClick = { viewModel.executeRefreshVipStatus({ message = it }, { message = it }) }) { Text(t("refresh")) }
                // Logout clears the message, but the email and password fields keep their values
                // because they are remembered above the branch.
                OutlinedButton(onClick = { viewModel.executeLogout(); message = "" }) { Text(t("logout")) }
            }
        } else {
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(t("email")) }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text(t("password")) },
                singleLine = true, visualTransformation = PasswordVisualTransformation()
            )
            OutlinedTextField(referral, { referral = it }, Modifier.fillMaxWidth(), label = { Text(t("referral")) }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A successful login clears the message; a failure shows the text that is passed
                // back.
                Button(onClick = { viewModel.executeLogin(email, password, { message = "" }, { message = it }) }) { Text(t("login")) }
                // Registration shows the returned text in both outcomes.
                OutlinedButton(onClick = { viewModel.executeRegister(email, password, referral, { message = it }, { message = it }) }) { Text(t("register")) }
            }
        }
        if (message.isNotEmpty()) Text(message, Modifier.testTag("account_message"))
    }
}

@Composable
private fun SettingsScreen(viewModel: NoteViewModel, t: (String) -> String) {
    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
    val uiLanguage by viewModel.uiLanguage.collectAsStateWithLifecycle()
    val inputLanguage by viewModel.inputLanguage.collectAsStateWithLifecycle()
    val outputLanguage by viewModel.outputLanguage.collectAsStateWithLifecycle()
    val selectedStyle by viewModel.selectedStyle.collectAsStateWithLifecycle()
    val customStyles by viewModel.customStyles.collectAsStateWithLifecycle()
    val savedUrl by viewModel.vpsServerUrl.collectAsStateWithLifecycle()
    // Keyed on the saved URL, so the field resets to the stored value whenever it changes, which
    // drops unsaved typing.
    var url by remember(savedUrl) { mutableStateOf(savedUrl) }
    // When non-null, the form below edits the custom style with this id; when null, it adds a new
    // style.
    var editingId by remember { mutableStateOf<String?>(null) }
    var styleName by remember { mutableStateOf("") }
    var stylePrompt by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(t("theme"))
        // Chip values are the mode codes "system", "light" and "dark", and labels come from the
        // matching "theme_" keys.
        Chips(listOf("system", "light", "dark").map { it to t("theme_$it") }, themeMode, "theme", viewModel::updateThemeMode)
        Text(t("ui_language"))
        // Language names are shown in their own language and are not translated. Setting the flow
        // value relabels the whole app at once.
        Chips(listOf("zh" to "中文", "en" to "English"), uiLanguage, "ui_lang") { viewModel.uiLanguage.value = it }
        Text(t("input_language"))
        LanguageChips(viewModel, inputLanguage, "input_lang") { viewModel.inputLanguage.value = it }
        Text(t("output_language"))
        LanguageChips(viewModel, outputLanguage, "output_lang") { viewModel.outputLanguage.value = it }
        Text(t("style"))
        // The chips list built-in codes first and then custom style ids, so selectedStyle can hold
        // either kind.
        StyleChips(viewModel, selectedStyle, t, "style") { viewModel.selectedStyle.value = it }

        HorizontalDivider()
        Text(t("custom_styles"))
        customStyles.forEach { style ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(style.name, Modifier.weight(1f))
                // Edit copies the style into the form, and the button below then saves to that id.
                TextButton(onClick = { editingId = style.id; styleName = style.name; stylePrompt = style.prompt }) { Text(t("edit")) }
                TextButton(onClick = { viewModel.deleteCustomStyle(style.id) }) { Text(t("delete")) }
            }
        }
        OutlinedTextField(styleName, { styleName = it }, Modifier.fillMaxWidth(), label = { Text(t("name")) }, singleLine = true)
        OutlinedTextField(stylePrompt, { stylePrompt = it }, Modifier.fillMaxWidth(), label = { Text(t("prompt")) })
        // Enabled only when both the name and the prompt contain non-space text. After the click,
        // the form clears and returns to add mode.
        Button(enabled = styleName.isNotBlank() && stylePrompt.isNotBlank(), onClick = {
            editingId?.let { viewModel.updateCustomStyle(it, styleName, stylePrompt) } ?: viewModel.addCustomStyle(styleName, stylePrompt)
            editingId = null
            styleName = ""
            stylePrompt = ""
        }) { Text(t(if (editingId == null) "add" else "save")) }

        HorizontalDivider()
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text(t("server_url")) }, singleLine = true)
        // The URL is sent only when Save is tapped; typing alone changes nothing.
        Button(onClick = { viewModel.updateVpsUrl(url) }, Modifier.testTag("save_url")) { Text(t("save")) }
    }
}

@Composable
private fun FeedbackScreen(viewModel: NoteViewModel, t: (String) -> String) {
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), label = { Text(t("feedback_content")) })
        OutlinedTextField(contact, { contact = it }, Modifier.fillMaxWidth(), label = { Text(t("contact")) }, singleLine = true)
        // The success flag is ignored, and the returned message replaces the last result. The
        // fields are not cleared after sending.
        Button(onClick = { viewModel.submitFeedback(content, contact) { _, msg -> result = msg } }) { Text(t("send")) }
        if (result.isNotEmpty()) Text(result, Modifier.testTag("feedback_result"))
    }
}

@Composable
private fun StyleChips(viewModel: NoteViewModel, selected: String, t: (String) -> String, tag: String, onSelect: (String) -> Unit) {
    val customStyles by viewModel.customStyles.collectAsStateWithLifecycle()
    // Built-in styles come first, labelled from AppLocales. Custom styles follow, labelled with
    // their own names and selected by id.
    Chips(builtInStyles.map { it to t("style_$it") } + customStyles.map { it.id to it.name }, selected, tag, onSelect)
}

@Composable
private fun LanguageChips(viewModel: NoteViewModel, selected: String, tag: String, onSelect: (String) -> Unit) {
    // Every code, including "auto", takes its name from the view model.
    Chips(languageCodes.map { it to viewModel.getLanguageName(it) }, selected, tag, onSelect)
}

@Composable
private fun Chips(options: List<Pair<String, String>>, selected: String, tag: String, onSelect: (String) -> Unit) {
    // Scrolls sideways so long option lists, such as the 21 language codes, fit on one row. The
    // tag names the whole row for tests.
    Row(Modifier.horizontalScroll(rememberScrollState()).testTag(tag), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is selected only when its value equals selected exactly; if no value matches, no
        // chip is selected.
        options.forEach { (value, label) ->
            FilterChip(selected == value, { onSelect(value) }, { Text(label) })
        }
    }
}

/**
 * Uses the device locale and time zone. A new SimpleDateFormat is built for each call, so no
 * formatter instance is shared.
 */
private fun formatDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
