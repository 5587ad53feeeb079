package io.github.belrivan.groqkt.api.chat

import io.github.belrivan.groqkt.GroqModel
import io.github.belrivan.groqkt.api.shared.XGroq
import kotlinx.serialization.Serializable

/**
 * One streamed chunk of a chat completion; the last one carries the usage in xGroq.
 */
@Serializable
public data class StreamingChatCompletion(
    val id: String,
    val model: GroqModel,
    val choices: List<StreamingChatCompletionChoice>,
    val xGroq: XGroq? = null,
)
