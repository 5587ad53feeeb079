/*
 * FakeGroq runs a JDK HttpServer on a free local port under /openai/v1/ and points a GroqClient at
 * it. The server records each request and answers from a queue of status and body pairs. Each test
 * queues its answers, calls the client, then checks what the server received and what the client
 * decoded. Every test gets a fresh server, which is closed after the test. reply builds chat
 * completion bodies, and formFields pulls name and value pairs out of a multipart body.
 */
package io.github.belrivan.groqkt

import com.sun.net.httpserver.HttpServer
import io.github.belrivan.groqkt.api.GroqError
import io.github.belrivan.groqkt.api.audio.AudioResponseFormat
import io.github.belrivan.groqkt.api.audio.transcription.TimestampGranularity
import io.github.belrivan.groqkt.api.chat.ChatCompletionRequest
import io.github.belrivan.groqkt.api.chat.CompletionFunction
import io.github.belrivan.groqkt.api.chat.CompletionMessage
import io.github.belrivan.groqkt.api.chat.CompletionTool
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A request as the test server received it. */
data class Received(val path: String, val authorization: String?, val contentType: String?, val body: String)

/** A server on 127.0.0.1 that answers as the Groq API would, with the status and body the test gives. */
class FakeGroq(defaults: GroqDefaults? = null) : AutoCloseable {
  /**
   * Filled on the server's thread and read only after the client call has returned.
   */
  val received = mutableListOf<Received>()
  /**
   * One answer must be queued per expected request, before the call; answers are taken first in,
   * first out.
   */
  val answers = ArrayDeque<Pair<Int, String>>()
  /**
   * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // The prefix matches the path of the base URL given to the client below, so every client path
    // reaches this handler.
    createContext("/openai/v1/") { exchange ->
      val headers = exchange.requestHeaders
      received += Received(
        exchange.requestURI.path, headers.getFirst("Authorization"), headers.getFirst("Content-Type"),
        exchange.requestBody.readBytes().decodeToString(),
      )
      val (status, body) = answers.removeFirst()
      val bytes = body.toByteArray()
      // A body starting with "data:" is sent as an event stream and any other body as JSON; the
      // plain-text translation answer still works because the client reads audio replies as text.
      exchange.responseHeaders.add("Content-Type", if (body.startsWith("data:")) "text/event-stream" else "application/json")
      // The exact byte length is sent, so the client reads the whole body and no chunked encoding
      // is used.
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    start()
  }
  /**
   * The server is already started, and the address it picked supplies the port.
   */
  val client = GroqClient("test-key", defaults, "http://127.0.0.1:${server.address.port}/openai/v1/")

  /**
   * The client is closed first, then the server stops without a grace delay.
   */
  override fun close() {
    client.close()
    server.stop(0)
  }
}

/**
 * Matches the error envelope that GroqClient decodes on a non-2xx status.
 */
const val ERROR_BODY = """{"error":{"message":"Invalid API Key","type":"invalid_request_error"}}"""

/**
 * The usage total of 4 and the x_groq id req1 are checked after decoding; the model id must be a
 * known GroqModel or decoding fails.
 */
fun reply(message: String, finishReason: String = "stop", model: String = "llama-3.1-8b-instant") =
  """{"id":"c1","object":"chat.completion","model":"$model","choices":[{"index":0,"message":$message,""" +
    """"finish_reason":"$finishReason"}],"usage":{"prompt_tokens":3,"completion_tokens":1,"total_tokens":4},""" +
    """"x_groq":{"id":"req1"}}"""

class GroqClientTest {
  /**
   * These defaults fill every request that leaves model, temperature or maxTokens unset.
   */
  private val groq = FakeGroq(GroqDefaults(GroqModel.LLAMA_3_1_8B_INSTANT, temperature = 0.5, maxTokens = 64))

  @AfterTest
  fun stop() = groq.close()

  @Test
  fun `chat sends snake_case JSON with defaults filled in and decodes the reply`() = runBlocking {
    groq.answers += 200 to reply("""{"role":"assistant","content":"Hello"}""")
    val completion = groq.client.chat {
      messages = listOf(CompletionMessage.system("Be brief"), CompletionMessage.text("Hi"))
    }.getOrThrow()

    val sent = groq.received.single()
    assertEquals("/openai/v1/chat/completions", sent.path)
    assertEquals("Bearer test-key", sent.authorization)
    // Exact string: the default temperature 0.5 and max_tokens 64 are filled in, stream is false,
    // and the null tools are absent.
    assertEquals(
      """{"model":"llama-3.1-8b-instant","messages":[{"role":"system","content":"Be brief"},""" +
        """{"role":"user","content":"Hi"}],"temperature":0.5,"max_tokens":64,"stream":false}""",
      sent.body,
    )
    assertEquals("Hello", completion.choices.single().message.content)
    assertEquals(GroqModel.LLAMA_3_1_8B_INSTANT, completion.model)
    assertEquals(4, completion.usage.totalTokens)
    assertEquals("req1", completion.xGroq?.id)
  }

  @Test
  fun `streamed chat decodes each chunk and skips other lines`() = runBlocking {
    // The three placeholders are the delta, the finish reason and extra trailing fields.
    val chunk = """{"id":"c1","model":"llama-3.1-8b-instant","choices":[{"index":0,"delta":%s,"finish_reason":%s}]%s}"""
    // The blank lines, the keep-alive comment and the [DONE] marker must yield no chunk, so
    // exactly two chunks are expected.
    groq.answers += 200 to listOf(
      "data: " + chunk.format("""{"role":"assistant","content":"Hel"}""", "null", ""),
      "",
      ": keep-alive",
      "data: " + chunk.format("""{"content":"lo"}""", "\"stop\"",
        ""","x_groq":{"id":"req1","usage":{"prompt_tokens":3,"completion_tokens":2,"total_tokens":5}}"""),
      "",
      "data: [DONE]",
      "",
    ).joinToString("\n")

    // getOrThrow makes any failure element fail the test.
    val chunks = groq.client.chatStreaming { messages = listOf(CompletionMessage.text("Hi")) }
      .toList().map { it.getOrThrow() }

    assertTrue(groq.received.single().body.endsWith(""""stream":true}"""))
    // The deltas "Hel" and "lo" join into "Hello".
    assertEquals("Hello", chunks.joinToString("") { it.choices.single().delta.content.orEmpty() })
    assertEquals("stop", chunks.last().choices.single().finishReason)
    assertEquals(5, chunks.last().xGroq?.usage?.totalTokens)
  }

  @Test
  fun `tool calling sends the tools, decodes the calls and answers them`() = runBlocking {
    val tool = CompletionTool(
      CompletionFunction("get_weather", "Weather of a city", buildJsonObject { put("type", "object") })
    )
    // The arguments come as a JSON-encoded string, which the client keeps as a string.
    groq.answers += 200 to reply(
      """{"role":"assistant","tool_calls":[{"id":"call_1","type":"function",""" +
        """"function":{"name":"get_weather","arguments":"{\"city\":\"Paris\"}"}}]}""",
      finishReason = "tool_calls",
    )
    // The second queued answer serves the follow-up request that answers the tool call.
    groq.answers += 200 to reply("""{"role":"assistant","content":"Sunny in Paris"}""")

    val question = CompletionMessage.text("Weather in Paris?")
    val first = groq.client.chat { messages = listOf(question); tools = listOf(tool) }.getOrThrow().choices.single()
    assertEquals("tool_calls", first.finishReason)
    val call = first.message.toolCalls!!.single()
    assertEquals("""{"city":"Paris"}""", call.function.arguments)

    val final = groq.client.chat {
      messages = listOf(
        question,
        CompletionMessage.assistant("", toolCalls = first.message.toolCalls),
        CompletionMessage.tool("sunny", call.id),
      )
      tools = listOf(tool)
    }.getOrThrow()

    // The expected text fixes the key order, function before type.
    assertTrue(groq.received[0].body.contains(
      """"tools":[{"function":{"name":"get_weather","description":"Weather of a city",""" +
        """"parameters":{"type":"object"}},"type":"function"}]"""
    ))
    // An empty assistant content is sent as "" rather than dropped, and tool_call_id links the
    // answer to call_1.
    assertTrue(groq.received[1].body.contains(
      """{"role":"assistant","content":"","tool_calls":[{"function":{"name":"get_weather",""" +
        """"arguments":"{\"city\":\"Paris\"}"},"id":"call_1","type":"function"}]},""" +
        """{"role":"tool","content":"sunny","tool_call_id":"call_1"}"""
    ))
    assertEquals("Sunny in Paris", final.choices.single().message.content)
  }

  @Test
  fun `an API error is a GroqError failure in chat and in a stream`() = runBlocking {
    // Two 401 answers are queued, one for the plain chat and one for the stream.
    groq.answers += 401 to ERROR_BODY
    groq.answers += 401 to ERROR_BODY
    // The request names no model, so the default model fills it.
    val request = ChatCompletionRequest(messages = listOf(CompletionMessage.text("Hi")))

    val chatError = groq.client.chat(request).exceptionOrNull()
    val streamed = groq.client.chatStreaming(request).toList()

    assertEquals(GroqError("Invalid API Key", "invalid_request_error"), chatError)
    // The stream yields exactly one element, a failure equal to the same GroqError.
    assertEquals(GroqError("Invalid API Key", "invalid_request_error"), streamed.single().exceptionOrNull())
  }

  @Test
  fun `a user message of text and image lists both parts, of neither an empty list`() {
    // Uses the client's own Json, so no request is made and no answer is queued.
    val json = groq.client.config.json
    assertEquals(
      """{"role":"user","content":[{"text":"What is it?","type":"text"},""" +
        """{"image_url":{"url":"https://x/cat.png"},"type":"image_url"}]}""",
      json.encodeToString(CompletionMessage.serializer(), CompletionMessage.user("What is it?", "https://x/cat.png")),
    )
    // A user message with no text encodes as an empty content array.
    assertEquals(
      """{"role":"user","content":[]}""",
      json.encodeToString(CompletionMessage.serializer(), CompletionMessage.user(null)),
    )
  }

  @Test
  fun `a reply with an unknown model id is a failure`() = runBlocking {
    // An unknown model id in the reply makes decoding fail, and chat returns that as a failure.
    groq.answers += 200 to reply("""{"role":"assistant","content":"Hello"}""", model = "no-such-model")

    val error = groq.client.chat { messages = listOf(CompletionMessage.text("Hi")) }.exceptionOrNull()

    assertTrue(error?.message.orEmpty().contains("Model 'no-such-model' is not supported"), "$error")
  }

  @Test
  fun `a request with no model and no default fails before any round trip`() = runBlocking {
    // No defaults here, so no model can be found.
    FakeGroq().use { bare ->
      val error = bare.client.chat { messages = listOf(CompletionMessage.text("Hi")) }.exceptionOrNull()

      assertIs<IllegalArgumentException>(error)
      // An empty received list shows the failure happened before any request.
      assertTrue(bare.received.isEmpty())
    }
  }

  @Test
  fun `transcription sends the form fields and decodes a verbose_json reply`() = runBlocking {
    groq.answers += 200 to """{"text":"Hello","duration":1.5,"language":"english","task":"transcribe","segments":[""" +
      """{"id":0,"seek":0,"start":0.0,"end":1.5,"text":"Hello","tokens":[1,2],"temperature":0.0,""" +
      """"avg_logprob":-0.2,"compression_ratio":0.9,"no_speech_prob":0.01}]}"""

    val transcription = groq.client.transcribeAudio(
      "RIFF".toByteArray(), "a.wav", GroqModel.WHISPER_LARGE_V3, prompt = "greeting",
      responseFormat = AudioResponseFormat.VERBOSE_JSON, temperature = 0.2, language = "en",
      timestampGranularities = listOf(TimestampGranularity.WORD, TimestampGranularity.SEGMENT),
    ).getOrThrow()

    val sent = groq.received.single()
    assertEquals("/openai/v1/audio/transcriptions", sent.path)
    assertTrue(sent.contentType!!.startsWith("multipart/form-data"))
    assertTrue(sent.body.contains("""name="file"; filename="a.wav""""))
    // Order matters: the shared fields come first, then language, then the repeated granularity
    // key, word before segment.
    assertEquals(
      listOf(
        "file" to "RIFF", "model" to "whisper-large-v3", "prompt" to "greeting", "response_format" to "verbose_json",
        "temperature" to "0.2", "language" to "en", "timestamp_granularities[]" to "word",
        "timestamp_granularities[]" to "segment",
      ),
      formFields(sent.body),
    )
    assertEquals("transcribe", transcription.task)
    assertEquals(1.5, transcription.segments!!.single().end)
  }

  @Test
  fun `translation of a text-format reply takes the plain text`() = runBlocking {
    groq.answers += 200 to "Good morning"

    val translation = groq.client.translateAudio(
      "RIFF".toByteArray(), "a.wav", GroqModel.WHISPER_LARGE_V3, responseFormat = AudioResponseFormat.TEXT,
    ).getOrThrow()

    assertEquals("/openai/v1/audio/translations", groq.received.single().path)
    // The prompt and temperature fields are absent because they were left null.
    assertEquals(listOf("file" to "RIFF", "model" to "whisper-large-v3", "response_format" to "text"),
      formFields(groq.received.single().body))
    assertEquals("Good morning", translation.text)
  }

  /**
   * Each match runs from name="..." over any further header text to the blank line, then takes the
   * value up to the next CRLF; for 'name="model"\r\n\r\nwhisper-large-v3\r\n' it yields model to
   * whisper-large-v3.
   */
  private fun formFields(body: String) = Regex("name=\"([^\"]+)\".*?\r\n\r\n(.*?)\r\n", RegexOption.DOT_MATCHES_ALL)
    .findAll(body).map { it.groupValues[1] to it.groupValues[2] }.toList()
}
