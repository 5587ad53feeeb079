package io.github.belrivan.groqkt

import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

/**
 * Config to connect with the Groq API.
 */
public data class GroqConfig(
  /**
   * Json deserializer/serializer.
   */
  public val json: Json,
  /**
   * HTTP client to make requests with.
   */
  public val client: HttpClient,
  /**
   * Default values for some API parameters.
   */
  public val defaults: GroqDefaults?,
)
