package com.example.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records the microphone as AAC in an MPEG-4 (.m4a) file. Each method reports failure as false or
 * null instead of throwing, so the view model can show its own message.
 */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    fun start(file: File): Boolean {
        // Frees any earlier recorder first, so a second start does not leave one holding the
        // microphone.
        release()
        // The Context constructor exists only from Android 12 (S); older versions use the
        // deprecated no-argument one.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder needs this order: source, format, encoder, file, then prepare and
            // start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            // The fields are set only after start succeeds, so a failed start leaves the recorder
            // empty.
            recorder = r
            outputFile = file
            true
        } catch (e: Exception) {
            r.release()
            false
        }
    }

    fun pause(): Boolean {
        val r = recorder ?: return false
        return try {
            r.pause()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun resume(): Boolean {
        val r = recorder ?: return false
        return try {
            r.resume()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the finished file, or null when nothing was recording or the recorder could not
     * finish it (a stop right after start leaves no valid file).
     */
    fun stop(): File? {
        val r = recorder ?: return null
        val file = outputFile
        // Cleared before stopping, so even a throwing stop leaves this object idle.
        recorder = null
        outputFile = null
        return try {
            r.stop()
            file
        } catch (e: Exception) {
            null
        } finally {
            r.release()
        }
    }

    /**
     * Reads 0 when nothing is recording or the platform call throws.
     */
    fun getMaxAmplitude(): Int = try {
        recorder?.maxAmplitude ?: 0
    } catch (e: Exception) {
        0
    }

    fun release() {
        recorder?.release()
        recorder = null
        outputFile = null
    }
}
