/*
 * Holds at most one MediaRecorder and its output file at a time, and both are set only after
 * start() succeeds. startRecording first cancels any earlier recording. stopRecording and
 * cancelRecording clear both fields before releasing the recorder, so a second call returns early.
 * Files go to the cache directory, named after the start time in milliseconds.
 */
package ch.inss.aimobile.data.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records the microphone to an AAC (.m4a) file in the app's cache directory.
 */
class AudioRecorderManager {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    /** Starts a new recording; throws if the recorder cannot start. */
    fun startRecording(context: Context) {
        cancelRecording()
        val file = File(context.cacheDir, "recording_${System.currentTimeMillis()}.m4a")
        // MediaRecorder(Context) exists only from Android 12 (S); older releases have just the
        // deprecated no-argument constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }
        try {
            // The calls follow the order MediaRecorder requires: source, format, encoder and file,
            // then prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            file.delete()
            throw e
        }
        recorder = r
        outputFile = file
    }

    /** Stops the recording and returns its file, or null when nothing usable was recorded. */
    fun stopRecording(): File? {
        val r = recorder ?: return null
        val file = outputFile
        recorder = null
        outputFile = null
        // stop() throws when it is called too soon after start() for any audio to be written.
        val stopped = runCatching { r.stop() }.isSuccess
        r.release()
        // A failed stop, a missing file and an empty file all count as nothing recorded, and in
        // each case the file is removed.
        if (!stopped || file == null || !file.exists() || file.length() == 0L) {
            file?.delete()
            return null
        }
        return file
    }

    /** Stops any recording and deletes its file. */
    fun cancelRecording() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        r.release()
        outputFile?.delete()
        outputFile = null
    }
}
