package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A function the model may call; parameters is its JSON schema.
 */
@Serializable
public data class CompletionFunction(
    val name: String,
    val description: String? = null,
    val parameters: JsonObject? = null,
)
