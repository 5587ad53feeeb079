package io.github.belrivan.groqkt.api.audio

/**
 * Enum representing the available audio response formats.
 *
 * @property value The string value of the audio response format.
 */
public enum class AudioResponseFormat(public val value: String) {
  /**
   * Text response format.
   */
  TEXT("text"),

  /**
   * JSON response format.
   */
  JSON("json"),

  /**
   * Verbose JSON response format.
   */
  VERBOSE_JSON("verbose_json"),
}
