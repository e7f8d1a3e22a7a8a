/*
 * Exposes the platform text-to-speech engine to a client through JSON messages named
 * speechproxy:*. initialize must run first: it stores the destination and creates the engine. The
 * engine's asynchronous onInit then attaches the progress listener, records the default voice and
 * announces the available voices and the rate and pitch ranges through sendParameters.
 * speakRequest unpacks a request into speak, which switches voice when asked, applies rate and
 * pitch and queues the text. Start, end, word-range and error events go to whatever destination is
 * current when they fire, and most failures are both logged with a numeric code and reported
 * through sendError.
 */
package app.bridge

import app.bridge.AppLog.log
import app.bridge.AppLog.logError
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.brivavan.mobile.android.nautilus.NautilusApp
import org.json.JSONArray
import org.json.JSONObject

class SpeechBridge {


    /**
     * Assigned only in initialize; speak, sendParameters and stop all use it, so they depend on
     * initialize having run first.
     */
    private lateinit var textToSpeech: TextToSpeech
    /**
     * Tracks the engine's current voice so speak can skip the lookup when the same name is
     * requested again.
     */
    private var voice:Voice? = null
    /**
     * Every outgoing message carries this value as dest; initialize and sendParameters overwrite
     * it.
     */
    private var destination = "bifocal"
    private val initListener = TextToSpeech.OnInitListener(::onInit)
    /**
     * Events are addressed using the current destination field, not the utterance id, so changing
     * the destination while speech is queued redirects later events.
     */
    private val progressListener = object : UtteranceProgressListener() {
        override fun onError(utteranceId: String?, errorCode: Int) {
            sendError()
            log(0, "speech error code: $errorCode")
        }

        override fun onError(utteranceId: String?) {
            sendError()
            log(0, "speech error")
        }

        override fun onStart(utteranceId: String?) {
            notifyStart()
        }

        // An interrupted utterance, such as one cut off by stop, reports the same end message as a
        // finished one.
        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            notifyEnd()
        }

        override fun onDone(utteranceId: String?) {
            notifyEnd()
        }

        override fun onRangeStart(
            utteranceId: String?,
            start: Int,
            end: Int,
            frame: Int
        ) {
            try {
                val json = JSONObject()
                json.put("name", "speechproxy:boundary")
                json.put("dest", destination)
                json.put("charIndex", start)
                // The engine supplies an end offset and the client receives a length; for example,
                // start 4 and end 9 become charIndex 4 and charLength 5.
                json.put("charLength", end - start)
                NautilusApp.getInstance().clientBridge.sendMessage(json)
            } catch (e: Throwable) {
                sendError()
                logError(11006, e);
            }
        }
    }

    private fun onInit(status: Int) {
        // The progress listener is attached only after a successful init; a failed init sends an
        // error and leaves voice null.
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setOnUtteranceProgressListener(progressListener)
            voice = textToSpeech.defaultVoice
            sendParameters(this.destination);
        }
        else {
            sendError()
            log(11008, "TTS init failed: $status")
        }
    }

    private fun notifyEnd() {
        try {
            val json = JSONObject()
            json.put("name", "speechproxy:end")
            json.put("dest", destination)
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            sendError()
            logError(11005, e)
        }
    }

    private fun notifyStart() {
        try {
            val json = JSONObject()
            json.put("name", "speechproxy:start")
            json.put("dest", destination)
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            sendError()
            logError(11007, e)
        }
    }

    fun initialize(destination:String) {
        this.destination = destination
        this.textToSpeech = TextToSpeech(NautilusApp.getInstance(), this.initListener)
    }

    fun sendError() {
        try {
            val json = JSONObject()
            json.put("name", "speechproxy:error")
            json.put("dest", destination)
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            logError(11001, e);
        }
    }

    fun sendParameters(destination:String) {
        try {
            this.destination = destination
            val json = JSONObject()
            json.put("dest", this.destination)
            json.put("name", "speechproxy:parameters")
            val array = JSONArray()
            if (textToSpeech.voices != null) {
                for (v in textToSpeech.voices) {
                    // Voices that need a network connection are skipped, so only locally usable
                    // voices are offered.
                    if (v.isNetworkConnectionRequired) continue
                    val sub = JSONObject()
                    sub.put("name", v.name)
                    sub.put("lang", v.locale)
                    sub.put("quality", v.quality)
                    array.put(sub)
                }
            }
            json.put("voices", array)
            val rate = JSONObject()
            // These bounds are fixed values, and speak passes rate and pitch to the engine without
            // clamping them to these ranges.
            rate.put("min", 0.1)
            rate.put("max", 6.0)
            json.put("rate", rate)
            val pitch = JSONObject()
            pitch.put("min", 0.25)
            pitch.put("max", 4.0)
            json.put("pitch", pitch)
            NautilusApp.getInstance().clientBridge.sendMessage(json)
        } catch (e: Throwable) {
            sendError()
            logError(11002, e)
        }
    }

    fun speak(text: String, pitch: Float, rate: Float, volume: Float, voiceName:String) {
        try {
            // A name equal to the current voice skips the search. If no installed voice matches,
            // the previous voice stays in use, which also happens with the empty name that
            // speakRequest sends when no voice is given.
            if (voiceName != voice?.name) {
                val useVoice = textToSpeech.voices.firstOrNull { it.name == voiceName }
                if (useVoice != null) {
                    voice = useVoice
                    textToSpeech.voice = voice
                }
            }
            // Rate and pitch are applied even for blank text, where nothing is queued and no start
            // or end event follows.
            textToSpeech.setSpeechRate(rate)
            textToSpeech.setPitch(pitch)
            if (!text.isBlank()) {
                val params = Bundle()
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
                // QUEUE_ADD appends after any speech already playing, and the destination doubles
                // as the utterance id.
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params, destination)
            }
        } catch (e: Throwable) {
            sendError()
            logError(11004, e)
        }
    }

    fun speakRequest(json: JSONObject) {
        try {
            val text = json.optString("text", "")
            val pitch = json.optDouble("pitch", 1.0).toFloat()
            val rate = json.optDouble("rate", 1.0).toFloat()
            val volume = json.optDouble("volume", 1.0).toFloat()
            // A missing voice object or name yields an empty string, which keeps the current
            // voice.
            val voiceName = json.optJSONObject("voice")?.optString("name") ?: ""
            speak(text, pitch, rate, volume, voiceName)
        } catch (e: Throwable) {
            logError(11003, e)
            sendError()
        }
    }

    fun stop() {
        textToSpeech.stop()
    }
}
