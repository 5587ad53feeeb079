/*
 * Converts each GroqModel to and from its API id, so JSON carries a bare string such as
 * "gemma2-9b-it" rather than the constant name. Decoding searches the entries for an exact id
 * match and fails the whole decode on any unlisted id.
 */
package io.github.belrivan.groqkt

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

private object ModelSerializer : KSerializer<GroqModel> {
    /**
     * A primitive string descriptor makes formats treat the model as a plain string value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GroqModel", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): GroqModel {
        val modelId = decoder.decodeString()

        // Matching is exact and case-sensitive, so an unknown id raises IllegalStateException.
        return GroqModel.entries.firstOrNull { it.id == modelId }
            ?: error("Model '${modelId}' is not supported")
    }

    override fun serialize(encoder: Encoder, value: GroqModel) {
        // Writes the id, not the name, so QWEN3_32B becomes "qwen/qwen3-32b".
        encoder.encodeString(value.id)
    }
}

/**
 * The models the Groq API serves for chat, vision and speech to text, by their API id.
 */
@Serializable(with = ModelSerializer::class)
public enum class GroqModel(public val id: String) {
    /**
     * Ids must stay unique, because decoding returns the first entry that matches.
     */
    LLAMA_3_3_70B_VERSATILE("llama-3.3-70b-versatile"),
    LLAMA_3_1_8B_INSTANT("llama-3.1-8b-instant"),
    LLAMA_4_SCOUT_17B_16E_INSTRUCT("meta-llama/llama-4-scout-17b-16e-instruct"),
    LLAMA_4_MAVERICK_17B_128E_INSTRUCT("meta-llama/llama-4-maverick-17b-128e-instruct"),
    GEMMA2_9B_IT("gemma2-9b-it"),
    DEEPSEEK_R1_DISTILL_LLAMA_70B("deepseek-r1-distill-llama-70b"),
    QWEN3_32B("qwen/qwen3-32b"),
    GPT_OSS_120B("openai/gpt-oss-120b"),
    GPT_OSS_20B("openai/gpt-oss-20b"),
    WHISPER_LARGE_V3("whisper-large-v3"),
    WHISPER_LARGE_V3_TURBO("whisper-large-v3-turbo"),
    DISTIL_WHISPER_LARGE_V3_EN("distil-whisper-large-v3-en"),
}
