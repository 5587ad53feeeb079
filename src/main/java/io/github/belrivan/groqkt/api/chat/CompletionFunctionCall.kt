package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

/**
 * A function call asked for by the model; arguments is a JSON string.
 */
@Serializable
public data class CompletionFunctionCall(
    val name: String,
    val arguments: String,
)
