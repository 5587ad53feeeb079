package io.github.belrivan.groqkt

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

private object ModelSerializer : KSerializer<GroqModel> {
    /**
     * Encoded as the id string, not the enum constant name.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GroqModel", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): GroqModel {
        val modelId = decoder.decodeString()

        // An unknown id throws IllegalStateException; if ids repeat, the first entry wins.
        return GroqModel.entries.firstOrNull { it.id == modelId }
            ?: error("Model '${modelId}' is not supported")
    }

    override fun serialize(encoder: Encoder, value: GroqModel) {
        encoder.encodeString(value.id)
    }
}
