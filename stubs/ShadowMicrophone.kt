// Stand-in for the microphone: Robolectric's MediaRecorder writes no file, so this shadow writes
// bytes to the output file while it records (a header at start, a block on every level poll).
// Tests and the start command use it through @Config(shadows = [ShadowMicrophone::class]).
package com.example.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
    private var paused = false
    private var samples = 0

    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes("ftypM4A ".toByteArray())
    }

    /**
     * Sets the flag in any state, unlike MediaRecorder, which throws before start().
     */
    @Implementation
    protected fun pause() {
        paused = true
    }

    @Implementation
    protected fun resume() {
        paused = false
    }

    /** Each poll while recording appends a block of samples and reports a level that rises and falls. */
    @Implementation
    protected fun getMaxAmplitude(): Int {
        if (paused || state != STATE_RECORDING) return 0
        samples++
        File(outputPath).appendBytes(ByteArray(256) { (it * samples).toByte() })
        return (samples * 4096) % 32768
    }
}
