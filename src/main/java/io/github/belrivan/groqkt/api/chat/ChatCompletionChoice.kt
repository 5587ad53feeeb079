/*
 * Serializable entry pairing an index and message with a non-null finish reason.
 */
package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

@Serializable
public data class ChatCompletionChoice(
    val index: Int,
    val message: ChatCompletionMessage,
    val finishReason: String,
)
