package io.github.belrivan.groqkt

/**
 * Default values for some API parameters, used where a request leaves them unset.
 */
public data class GroqDefaults(
  public val model: GroqModel? = null,
  public val temperature: Double? = null,
  public val maxTokens: Int? = null,
)
