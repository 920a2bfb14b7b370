package ch.inss.aimobile

import android.content.Context
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.speech.tts.TextToSpeech
import ch.inss.gatewaystub.GatewayStub
import java.io.File
import java.nio.file.Path
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/** The host's part in tests: the stand-in gateway on a free port and a network with internet. */
object TestHost {
    /** A given port may still be held for a moment after the previous stub on it closed. */
    fun startStub(port: Int = 0, settings: String = "stubs/gateway-stub.properties"): GatewayStub {
        // Up to 50 tries 100 ms apart, about five seconds in all, while a port left by a closed
        // stub is still held.
        repeat(50) {
            try { return GatewayStub.start(port, Path.of(settings), null) } catch (_: java.net.BindException) { Thread.sleep(100) }
        }
        // The last try sits outside the catch, so a port that stays busy fails the test with its
        // BindException.
        return GatewayStub.start(port, Path.of(settings), null)
    }

    fun goOnline(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // A fresh capabilities object holding only INTERNET replaces whatever the active network
        // had, which also undoes an earlier offline state.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}

/**
 * The microphone (a test's @Config shadow): Robolectric's recorder writes no file, so this one
 * leaves [BYTES] bytes of "speech" in the output file when the recording stops. The stand-in
 * transcribes one word per 3,000 bytes.
 */
@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
    private var path: String? = null

    @Implementation override fun setOutputFile(path: String) {
        this.path = path
        super.setOutputFile(path)
    }

    @Implementation override fun stop() {
        // 12,000 bytes at one word per 3,000 bytes give the four-word transcript the tests look
        // for. The bytes follow a varying pattern. setOutputFile must have run first, or path is
        // null.
        File(path!!).writeBytes(ByteArray(BYTES) { (it * 7).toByte() })
        super.stop()
    }

    companion object { const val BYTES = 12_000 }
}

/** Speech output (a test's @Config shadow): an utterance goes on until [finish] ends it. */
@Implements(TextToSpeech::class)
class HeldSpeechShadow : ShadowTextToSpeech() {
    @Implementation override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String): Int {
        // Keeps only the latest utterance and reports success without calling the progress
        // listener, so the speech stays in progress until finish.
        held = this to utteranceId
        return TextToSpeech.SUCCESS
    }

    companion object {
        @Volatile private var held: Pair<HeldSpeechShadow, String>? = null
        fun speaking() = held != null
        /**
         * Clears held before calling onDone, so speaking() is already false when the app reacts;
         * call it only after speaking() returned true, since held must not be null.
         */
        fun finish() = held!!.let { (shadow, id) -> held = null; shadow.utteranceProgressListener.onDone(id) }
    }
}
