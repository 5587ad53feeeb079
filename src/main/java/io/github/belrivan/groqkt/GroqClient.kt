package io.github.belrivan.groqkt

/**
 * Client of the Groq API.
 */
public class GroqClient(public val config: GroqConfig)
