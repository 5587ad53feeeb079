package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

/**
 * The message of a chat completion reply.
 */
@Serializable
public data class ChatCompletionMessage(
    val role: String,
    val content: String? = null,
    val toolCalls: List<CompletionToolCall>? = null,
    val functionCall: CompletionFunctionCall? = null,
)
