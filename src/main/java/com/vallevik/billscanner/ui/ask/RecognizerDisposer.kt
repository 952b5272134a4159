/*
 * Compose disposable-effect result that destroys the held SpeechRecognizer when the effect is
 * disposed.
 */
package com.vallevik.billscanner.ui.ask

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult

class RecognizerDisposer(
    private val recognizer: SpeechRecognizer,
) : DisposableEffectResult {
    override fun dispose() {
        recognizer.destroy()
    }
}
