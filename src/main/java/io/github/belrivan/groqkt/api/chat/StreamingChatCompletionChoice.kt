/*
 * Serializable model of one choice in a streamed chat completion, holding a nullable finish
 * reason.
 */
package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

@Serializable
public data class StreamingChatCompletionChoice(
    val index: Int,
    val delta: ChatCompletionDelta,
    val finishReason: String?
)
