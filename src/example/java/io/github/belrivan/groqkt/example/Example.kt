/*
 * Runs every job of the client once against a live or configured server: a chat with a system
 * message, a streamed chat, a two-round tool call, a transcription with segment timestamps and a
 * text-format translation. The prompt and the audio bytes are read once and shared by the jobs.
 * Each call returns a Result, so a failing job is printed by show and the next job still runs;
 * only the second tool round depends on the first one succeeding.
 */
package io.github.belrivan.groqkt.example

import io.github.belrivan.groqkt.GroqClient
import io.github.belrivan.groqkt.GroqDefaults
import io.github.belrivan.groqkt.GroqModel
import io.github.belrivan.groqkt.api.audio.AudioResponseFormat
import io.github.belrivan.groqkt.api.audio.transcription.TimestampGranularity
import io.github.belrivan.groqkt.api.chat.CompletionFunction
import io.github.belrivan.groqkt.api.chat.CompletionMessage
import io.github.belrivan.groqkt.api.chat.CompletionTool
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File

/** Prints the result, or the failure, of one job. */
private fun <T> show(job: String, result: Result<T>, text: (T) -> String) =
  println(result.fold({ "$job: ${text(it)}" }, { "$job failed: $it" }))

/**
 * Runs each job of the library with the prompt and the audio file given as arguments, against
 * GROQ_BASE_URL (the Groq API when unset) with the key GROQ_API_KEY.
 */
fun main(args: Array<String>) = runBlocking {
  // Destructuring needs at least two arguments and throws when there are fewer; any extra
  // arguments are ignored.
  val (prompt, audioPath) = args
  val audio = File(audioPath)
  val audioBytes = audio.readBytes()
  val baseUrl = System.getenv("GROQ_BASE_URL") ?: "https://api.groq.com/openai/v1/"
  // A missing key becomes an empty bearer token rather than an error here; the default model fills
  // every chat request that names none, and use closes the HTTP client after the last job.
  GroqClient(System.getenv("GROQ_API_KEY").orEmpty(), GroqDefaults(GroqModel.LLAMA_3_3_70B_VERSATILE), baseUrl).use { groq ->
    val question = CompletionMessage.text(prompt)
    show("Chat", groq.chat { messages = listOf(CompletionMessage.system("Answer briefly."), question) }) {
      it.choices.first().message.content.orEmpty()
    }

    // Uses print without a newline, so the streamed pieces join on one line that the println below
    // ends.
    print("Streamed: ")
    // Each element is its own Result; firstOrNull and orEmpty print nothing for a chunk with no
    // choices or no content.
    groq.chatStreaming { messages = listOf(question) }.collect { chunk ->
      chunk.fold({ print(it.choices.firstOrNull()?.delta?.content.orEmpty()) }, { print(" failed: $it") })
    }
    println()

    val parameters = """{"type":"object","properties":{"topic":{"type":"string"}},"required":["topic"]}"""
    val tool = CompletionTool(CompletionFunction("look_up", "Looks a topic up", Json.decodeFromString<JsonObject>(parameters)))
    val asked = groq.chat { messages = listOf(question); tools = listOf(tool) }
    // Arguments print as the model's raw JSON string, for example look_up({"topic":"x"}); with no
    // calls the text is empty.
    show("Tool call", asked) { reply -> reply.choices.first().message.toolCalls.orEmpty().joinToString { "${it.function.name}(${it.function.arguments})" } }
    asked.onSuccess { reply ->
      val calls = reply.choices.first().message.toolCalls.orEmpty()
      // Each answer carries its call's id so it is matched to that call; the content is a fixed
      // answer built from the arguments.
      val answers = calls.map { CompletionMessage.tool("Found 3 pages for ${it.function.arguments}", it.id) }
      // The history must be the question, then an assistant message echoing the calls, then the
      // answers; the tools are offered again.
      show("Tool answer", groq.chat { messages = listOf(question, CompletionMessage.assistant("", toolCalls = calls)) + answers; tools = listOf(tool) }) {
        it.choices.first().message.content.orEmpty()
      }
    }

    val transcription = groq.transcribeAudio(
      audioBytes, audio.name, GroqModel.WHISPER_LARGE_V3, responseFormat = AudioResponseFormat.VERBOSE_JSON,
      timestampGranularities = listOf(TimestampGranularity.SEGMENT),
    )
    // Two decimals per bound, so a segment from 0.0 to 1.5 prints as [0.00-1.50] followed by its
    // text.
    show("Transcription", transcription) { t ->
      t.text + t.segments.orEmpty().joinToString("") { "\n  [%.2f-%.2f] %s".format(it.start, it.end, it.text) }
    }
    show("Translation", groq.translateAudio(audioBytes, audio.name, GroqModel.WHISPER_LARGE_V3, responseFormat = AudioResponseFormat.TEXT)) { it.text }
  }
}
