/*
 * Serializable partial message; all four fields are nullable, so any may hold null.
 */
package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

@Serializable
public data class ChatCompletionDelta(
    val role: String?,
    val content: String?,
    val toolCalls: List<CompletionToolCall>?,
    val functionCall: CompletionFunctionCall?,
)
