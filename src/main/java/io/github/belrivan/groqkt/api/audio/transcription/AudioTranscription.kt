package io.github.belrivan.groqkt.api.audio.transcription

import kotlinx.serialization.Serializable

/**
 * Represents an audio transcription response.
 *
 * @property text The transcribed text.
 * @property duration The duration of the audio.
 * @property language The language of the audio.
 * @property segments The list of transcription segments.
 * @property task The task performed on the audio.
 */
@Serializable
public data class AudioTranscription(
  public val text: String,
  public val duration: Double?,
  public val language: String?,
  public val segments: List<TranscriptionSegment>?,
  public val task: String?,
)
