package io.github.belrivan.groqkt.api.audio.transcription

import kotlinx.serialization.Serializable

/**
 * Every property is non-nullable and has no default, so decoding fails if a payload omits any
 * field or sends null for it. Equality and hashing come from the data class and compare all ten
 * fields, including the token list element by element.
 */
/**
 * Represents a segment of the transcription.
 *
 * @property avgLogprob The average log probability of the transcription.
 * @property compressionRatio The compression ratio of the transcription.
 * @property end The end time of the segment in seconds.
 * @property id The unique identifier of the segment.
 * @property noSpeechProb The probability of no speech in the segment.
 * @property seek The seek position of the segment.
 * @property start The start time of the segment in seconds.
 * @property temperature The temperature used for the transcription.
 * @property text The transcribed text of the segment.
 * @property tokens The tokens that make up the transcribed text.
 */
@Serializable
public data class TranscriptionSegment(
    public val avgLogprob: Double,
    public val compressionRatio: Double,
    public val end: Double,
    public val id: Int,
    public val noSpeechProb: Double,
    public val seek: Double,
    public val start: Double,
    public val temperature: Double,
    public val text: String,
    public val tokens: List<Int>
)
