/*
 * Wraps one TextToSpeech engine built on the application context. Each speak call gets a random
 * UUID as its utterance id and stores its callback, if it has one, under that id. The progress
 * listener removes and runs the callback on done, error or stop; because remove() hands it out
 * only once, the callback never runs twice even if two events arrive. When the engine rejects a
 * speak call at once, its callback runs immediately.
 */
package ch.inss.aimobile.data.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reads text aloud with Android's TextToSpeech. Utterances queue one after another; stop() drops
 * them all.
 */
@Singleton
class TtsManager @Inject constructor(@ApplicationContext context: Context) {

    /** Completion callbacks by utterance id; each runs once, when its utterance ends or fails. */
    private val callbacks = ConcurrentHashMap<String, () -> Unit>()

    private val tts = TextToSpeech(context) { }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) { callbacks.remove(utteranceId)?.invoke() }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) { callbacks.remove(utteranceId)?.invoke() }
            override fun onStop(utteranceId: String, interrupted: Boolean) {
                callbacks.remove(utteranceId)?.invoke()
            }
        })
    }

    /** A blank code means the device's default language. */
    fun setLanguage(lang: String) {
        // Locale.forLanguageTag reads BCP 47 tags, for example "de" or "pt-BR".
        tts.language = if (lang.isBlank()) Locale.getDefault() else Locale.forLanguageTag(lang)
    }

    /** 1.0 is the normal rate. */
    fun setSpeechRate(rate: Float) {
        tts.setSpeechRate(rate)
    }

    fun speak(text: String, onDone: (() -> Unit)? = null) {
        val id = UUID.randomUUID().toString()
        if (onDone != null) callbacks[id] = onDone
        // QUEUE_ADD plays this text after anything still queued, instead of cutting it off.
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.ERROR) {
            callbacks.remove(id)?.invoke()
        }
    }

    fun stop() {
        tts.stop()
    }
}
