package io.github.belrivan.groqkt.api

import kotlinx.serialization.Serializable

/**
 * Represents an error returned by the Groq API.
 *
 * @property message The error message provided by the API.
 * @property type The error type categorisation provided by the Groq API.
 */
@Serializable
public data class GroqError(
    override val message: String,
    val type: String
) : Throwable(message)
