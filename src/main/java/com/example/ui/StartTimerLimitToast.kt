/*
 * Warns that the free recording limit was reached, then stops and processes the recording.
 */
package com.example.ui

import android.widget.Toast

class StartTimerLimitToast(private val model: NoteViewModel) {
    fun run() {
        Toast.makeText(model.getApplication(), "已达到免费用户最长 10 分钟录音限制！", Toast.LENGTH_LONG).show()
        model.stopAndProcessRecording()
    }
}
