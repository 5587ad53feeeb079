package io.github.belrivan.groqkt.api.chat

import io.github.belrivan.groqkt.GroqModel
import io.github.belrivan.groqkt.api.shared.XGroq
import kotlinx.serialization.Serializable

/**
 * A chat completion reply that is not streamed.
 */
@Serializable
public data class ChatCompletion(
    val id: String,
    val model: GroqModel,
    val choices: List<ChatCompletionChoice>,
    val usage: ChatCompletionUsage,
    val xGroq: XGroq? = null,
)
