/*
 * Holds a chat request, with a mutable Builder that the client's lambda overloads fill in and then
 * build. build passes the fields in constructor order, and model may stay null here because the
 * client fills it from its defaults or fails.
 */
package io.github.belrivan.groqkt.api.chat

import io.github.belrivan.groqkt.GroqModel
import io.github.belrivan.groqkt.api.shared.GroqDsl
import kotlinx.serialization.Serializable

/**
 * A chat completion request; null fields are left out of the JSON.
 */
@Serializable
public data class ChatCompletionRequest(
    val model: GroqModel? = null,
    val messages: List<CompletionMessage>,
    val temperature: Double? = null,
    val maxTokens: Int? = null,
    val tools: List<CompletionTool>? = null,
    val stream: Boolean? = null,
) {
    @GroqDsl
    public class Builder {
        public var model: GroqModel? = null
        public var messages: List<CompletionMessage> = emptyList()
        public var temperature: Double? = null
        public var maxTokens: Int? = null
        public var tools: List<CompletionTool>? = null
        /**
         * Whatever is set here is replaced by the client, which sets stream from the method used.
         */
        public var stream: Boolean? = null

        public fun build(): ChatCompletionRequest =
            ChatCompletionRequest(model, messages, temperature, maxTokens, tools, stream)
    }
}
