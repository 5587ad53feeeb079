package io.github.belrivan.groqkt.api.audio.translation

import kotlinx.serialization.Serializable

/**
 * Represents a translation derived from audio.
 *
 * @property text The translated text that was generated from the processed audio.
 */
@Serializable
public data class AudioTranslation(
    val text: String,
)
