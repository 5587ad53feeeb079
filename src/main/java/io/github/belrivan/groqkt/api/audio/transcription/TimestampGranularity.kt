package io.github.belrivan.groqkt.api.audio.transcription

/**
 * Enum representing the granularity of the timestamps in the transcription.
 *
 * @property value The string representation of the granularity.
 */
public enum class TimestampGranularity(public val value: String) {
  /**
   * Word-level timestamps.
   */
  WORD("word"),

  /**
   * Segment-level timestamps.
   */
  SEGMENT("segment"),
}
