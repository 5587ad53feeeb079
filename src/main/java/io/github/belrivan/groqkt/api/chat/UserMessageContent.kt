/*
 * Models the parts a user chat message can hold, either text or an image reference, as
 * serializable variants whose type field defaults to the matching kind name.
 */
package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class UserMessageContent {
    @Serializable
    public data class Text(
        public val text: String? = null,
        public val type: String? = "text",
    ) : UserMessageContent()

    @Serializable
    public data class Image(
        @SerialName("image_url") public val image: ImageObject? = null,
        public val type: String? = "image_url",
    ) : UserMessageContent() {
        @Serializable
        public data class ImageObject(
            public val detail: String? = null,
            public val url: String? = null
        )
    }
}
