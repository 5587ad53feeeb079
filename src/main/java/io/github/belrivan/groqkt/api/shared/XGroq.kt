package io.github.belrivan.groqkt.api.shared

import io.github.belrivan.groqkt.api.chat.ChatCompletionUsage
import kotlinx.serialization.Serializable

/** Metadata for a response. */
@Serializable
public data class XGroq(
  /** The ID of the response. */
  public val id: String,
  /** The usage statistics for the response. */
  public val usage: ChatCompletionUsage?,
)
