package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.Serializable

/**
 * The content of a user message: plain text, or a list of text and image parts.
 */
@Serializable
public sealed class UserMessageType {
    @Serializable
    public data class Text(val content: String) : UserMessageType()

    /**
     * Either part may be null.
     */
    @Serializable
    public data class Array(
        val textContent: UserMessageContent.Text? = null,
        val imageContent: UserMessageContent.Image? = null,
    ) : UserMessageType()
}
