/*
 * Serializable tool entry with an optional function and a nullable type that defaults to
 * "function".
 */
package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

@Serializable
public data class CompletionTool(
    public val function: CompletionFunction? = null,
    public val type: String? = "function",
) {
    public companion object
}
