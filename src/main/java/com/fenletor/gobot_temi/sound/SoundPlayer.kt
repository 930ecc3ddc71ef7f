/*
 * Wraps one shared TextToSpeech engine: startPlayer creates it once and reports readiness, speak
 * and stop drive it, and destroy releases it. Before startPlayer's engine exists, and after
 * destroy, speak and stop do nothing and isSpeaking returns false.
 */
package com.fenletor.gobot_temi.sound

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.orhanobut.logger.Logger
import com.fenletor.gobot_temi.GoBotTemi
import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.other.Device
import com.fenletor.gobot_temi.other.RobotLocale
import java.lang.ref.WeakReference

class SoundPlayer {

    interface SoundListener {
        fun onFinish()
    }

    interface SoundProgressListener {
        fun onDone(id: String)
    }

    companion object {
        val shared: SoundPlayer by lazy { SoundPlayer() }
    }

    var textToSpeech: TextToSpeech? = null

    /**
     * listener.onFinish runs after a successful engine init, or at once when an engine already
     * exists; if init reports ERROR it is never called.
     */
    fun startPlayer(listener: SoundListener) {
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(GoBotTemi.appContext) { status ->
                if (status != TextToSpeech.ERROR)  {
                    textToSpeech?.let {
                        // Language comes from the stored language preference, falling back to the
                        // device default locale's name; the pitch preference string is parsed with
                        // toFloat, which throws on a non-numeric value.
                        it.language = RobotLocale.valueOf(GoBotTemi.getPreferenceAsString(R.string.pref_language_key, Device.defaultLocale.toString())).soundLocale
                        it.setPitch(GoBotTemi.getPreferenceAsString(R.string.pref_robot_pitch_key, R.string.pref_robot_pitch_def).toFloat())
                    }
                    listener.onFinish()
                }
            }
        } else {
            listener.onFinish()
        }
    }

    fun destroy() {
        textToSpeech?.let {
            it.stop()
            it.shutdown()
        }
        // Clearing the field lets a later startPlayer create a new engine.
        textToSpeech = null
    }

    /**
     * queueMode, params and utteranceId pass straight to TextToSpeech.speak; listener.onDone
     * receives the finished utterance id, and null ids are dropped.
     */
    fun speak(text: String, queueMode: Int, utteranceId: String?, listener: SoundProgressListener? = null, params: Bundle? = null) {
        textToSpeech?.let {
            it.speak(text, queueMode, params, utteranceId)
            it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}

                override fun onDone(id: String?) {
                    listener?.let { l ->
                        WeakReference(l).let { wl -> id?.let { wl.get()?.onDone(it) } }
                    }
                }

                override fun onError(id: String?) {
                    Logger.e("TextToSpeech error " + id)
                }

            })
        }
    }

    fun stop() {
        textToSpeech?.let {
            it.stop()
        }
    }

    fun isSpeaking(): Boolean = textToSpeech?.isSpeaking ?: false

}
