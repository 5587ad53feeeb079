/*
 * Wraps one Ktor CIO client that resolves every path against the base URL and sends the key as a
 * bearer token. Chat requests go through chatBody, which fills unset fields from the defaults and
 * forces the stream flag. Audio requests go through postAudio as multipart forms. Every response
 * passes through successful, which throws the API's error on a non-2xx status. runCatching, or the
 * flow's catch, turns each thrown error into a failure value. One Json instance serves content
 * negotiation and the manual decoding of audio replies and error bodies. close releases the HTTP
 * client.
 */
package io.github.belrivan.groqkt

import io.github.belrivan.groqkt.api.GroqError
import io.github.belrivan.groqkt.api.audio.AudioResponseFormat
import io.github.belrivan.groqkt.api.audio.transcription.AudioTranscription
import io.github.belrivan.groqkt.api.audio.transcription.TimestampGranularity
import io.github.belrivan.groqkt.api.audio.translation.AudioTranslation
import io.github.belrivan.groqkt.api.chat.ChatCompletion
import io.github.belrivan.groqkt.api.chat.ChatCompletionRequest
import io.github.belrivan.groqkt.api.chat.StreamingChatCompletion
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * Client of the Groq API. Every call reports its errors, API errors as [GroqError], as failure values.
 */
public class GroqClient(
  apiKey: String,
  defaults: GroqDefaults? = null,
  baseUrl: String = "https://api.groq.com/openai/v1/",
) : AutoCloseable {
  /**
   * The naming strategy and the discriminator mode below are experimental settings and need this
   * opt-in.
   */
  @OptIn(ExperimentalSerializationApi::class)
  private val json: Json = Json {
    // Property names map to snake_case both ways, e.g. maxTokens to max_tokens and xGroq to
    // x_groq.
    namingStrategy = JsonNamingStrategy.SnakeCase
    // Null properties are left out instead of being written as null, so an unset tools list sends
    // no key.
    explicitNulls = false
    // Reply keys with no matching property, such as "object" in a chat reply, are skipped rather
    // than failing the decoding.
    ignoreUnknownKeys = true
    encodeDefaults = true
    // No type discriminator key is added when a polymorphic value is encoded.
    classDiscriminatorMode = ClassDiscriminatorMode.NONE
  }

  /**
   * Public so callers and tests can reuse the same Json configuration.
   */
  public val config: GroqConfig = GroqConfig(
    json = json,
    client = HttpClient(CIO) {
      // Request and reply bodies use the same Json as the manual decodes, so both paths agree on
      // names and nulls.
      install(ContentNegotiation) { json(json) }
      defaultRequest {
        // Relative paths such as "chat/completions" resolve against this URL; with a base ending
        // in /openai/v1/ the test sees /openai/v1/chat/completions.
        url(baseUrl)
        bearerAuth(apiKey)
      }
    },
    defaults = defaults,
  )

  /**
   * Catches the missing-model error thrown by chatBody before any request is sent, the GroqError
   * thrown by successful, and decoding errors such as an unknown model id.
   */
  public suspend fun chat(request: ChatCompletionRequest): Result<ChatCompletion> = runCatching {
    config.client.post("chat/completions") { chatBody(request, stream = false) }.successful().body()
  }

  public suspend fun chat(block: ChatCompletionRequest.Builder.() -> Unit): Result<ChatCompletion> =
    chat(ChatCompletionRequest.Builder().apply(block).build())

  /**
   * The flow is cold, so each collection sends a new request; execute keeps the response open
   * while its body is read, and catch turns the GroqError thrown on a 401 into one failure
   * element.
   */
  public fun chatStreaming(request: ChatCompletionRequest): Flow<Result<StreamingChatCompletion>> = flow {
    config.client.preparePost("chat/completions") { chatBody(request, stream = true) }
      .execute { collectChatStreamingBody(it.successful(), this@GroqClient) }
  }.catch { emitChatStreamingFailure(it) }

  public fun chatStreaming(block: ChatCompletionRequest.Builder.() -> Unit): Flow<Result<StreamingChatCompletion>> =
    chatStreaming(ChatCompletionRequest.Builder().apply(block).build())

  /** Transcribes the audio; a [AudioResponseFormat.TEXT] reply becomes the result's text. */
  public suspend fun transcribeAudio(
    file: ByteArray,
    fileName: String,
    model: GroqModel,
    prompt: String? = null,
    responseFormat: AudioResponseFormat? = null,
    temperature: Double? = null,
    language: String? = null,
    timestampGranularities: List<TimestampGranularity>? = null,
  ): Result<AudioTranscription> = runCatching {
    // The extra fields come after the shared ones; each granularity repeats the same array-style
    // key in list order.
    val reply = postAudio("audio/transcriptions", file, fileName, model, prompt, responseFormat, temperature) {
      language?.let { append("language", it) }
      timestampGranularities?.forEach { append("timestamp_granularities[]", it.value) }
    }
    // A TEXT reply is plain text, not JSON, so it is wrapped as the text with the other fields
    // left null.
    if (responseFormat == AudioResponseFormat.TEXT) AudioTranscription(reply, null, null, null, null)
    else json.decodeFromString(AudioTranscription.serializer(), reply)
  }

  /** Translates the audio into English; a [AudioResponseFormat.TEXT] reply becomes the result's text. */
  public suspend fun translateAudio(
    file: ByteArray,
    fileName: String,
    model: GroqModel,
    prompt: String? = null,
    responseFormat: AudioResponseFormat? = null,
    temperature: Double? = null,
  ): Result<AudioTranslation> = runCatching {
    val reply = postAudio("audio/translations", file, fileName, model, prompt, responseFormat, temperature) {}
    if (responseFormat == AudioResponseFormat.TEXT) AudioTranslation(reply)
    else json.decodeFromString(AudioTranslation.serializer(), reply)
  }

  /**
   * Closing the HTTP client leaves this client unusable.
   */
  override fun close(): Unit = config.client.close()

  /** Sets the request, its unset fields filled from [GroqConfig.defaults], as the JSON body. */
  private fun HttpRequestBuilder.chatBody(request: ChatCompletionRequest, stream: Boolean) {
    val defaults = config.defaults
    contentType(ContentType.Application.Json)
    // copy leaves the caller's request unchanged, and a request value wins over a default: with a
    // request temperature of null and a default of 0.5, 0.5 is sent. The stream flag always
    // follows the method that called this, and a missing model throws IllegalArgumentException
    // before the request is sent.
    setBody(
      request.copy(
        model = requireNotNull(request.model ?: defaults?.model) { "No model in the request and no default model" },
        temperature = request.temperature ?: defaults?.temperature,
        maxTokens = request.maxTokens ?: defaults?.maxTokens,
        stream = stream,
      )
    )
  }

  /** POSTs the audio and each option that is set as multipart/form-data; returns the reply's body. */
  private suspend fun postAudio(
    path: String,
    file: ByteArray,
    fileName: String,
    model: GroqModel,
    prompt: String?,
    responseFormat: AudioResponseFormat?,
    temperature: Double?,
    fields: FormBuilder.() -> Unit,
  ): String = config.client.submitFormWithBinaryData(path, formData {
    // The file part's Content-Disposition gives the file name, e.g. filename="a.wav".
    append("file", file, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"") })
    // The model is sent as its id string, e.g. whisper-large-v3.
    append("model", model.id)
    // Optional fields are appended only when set, in the fixed order prompt, response_format,
    // temperature, then the caller's fields.
    prompt?.let { append("prompt", it) }
    responseFormat?.let { append("response_format", it.value) }
    temperature?.let { append("temperature", it.toString()) }
    fields()
  }).successful().bodyAsText()

  /** Throws the API's [GroqError] when the status is not 2xx. */
  private suspend fun HttpResponse.successful(): HttpResponse {
    // The body must be the {"error":{...}} envelope; a body that is not that JSON makes the
    // decoding throw, which also ends as a failure.
    if (!status.isSuccess()) throw json.decodeFromString(GroqErrorBody.serializer(), bodyAsText()).error
    return this
  }

  @Serializable
  private class GroqErrorBody(val error: GroqError)
}
