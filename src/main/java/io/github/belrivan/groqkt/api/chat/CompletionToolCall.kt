/*
 * Serializable tool call: function and id must be present when decoding, while type falls back to
 * "function" if absent.
 */
package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

@Serializable
public data class CompletionToolCall(
     public val function: CompletionFunctionCall,
     public val id: String,
     public val type: String = "function",
){
  public companion object}
