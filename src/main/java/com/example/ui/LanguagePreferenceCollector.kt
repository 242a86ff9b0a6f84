/*
 * Stores each emitted language value in the model's settings preferences under "ui_language".
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LanguagePreferenceCollector(private val model: NoteViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // apply() saves in the background, so emit does not wait on disk writes.
        model.settingsPrefs.edit().putString("ui_language", value).apply()
    }
}
