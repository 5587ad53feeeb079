/*
 * Carries a chat completion's token counts, plus nullable timing values, as a
 * kotlinx.serialization data class.
 */
package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

@Serializable
public data class ChatCompletionUsage(
  public val promptTokens: Int,
  public val completionTokens: Int,
  public val totalTokens: Int,
  public val queueTime: Double?,
  public val promptTime: Double?,
  public val completionTime: Double?,
  public val totalTime: Double?,
)
