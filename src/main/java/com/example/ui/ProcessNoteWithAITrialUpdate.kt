package com.example.ui

class ProcessNoteWithAITrialUpdate(private val model: NoteViewModel, private val left: Int) {
    fun run() {
        model.trialMinutes.value = left
        // Both values are persisted so they stay in step, e.g. left 5 gives count 15.
        model.prefs.edit().putInt("trial_minutes", left).apply()
        // Usage count is derived from what is left of the 20-unit trial
        val newCount = 20 - left
        model.trialUsageCount.value = newCount
        model.prefs.edit().putInt("trial_usage_count", newCount).apply()
    }
}
