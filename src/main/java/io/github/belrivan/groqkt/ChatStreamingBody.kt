/*
 * Turns a streamed chat response body into flow values: each line loses its "data: " prefix and,
 * if it is a JSON object, is decoded with the client's Json and emitted as a success.
 */
package io.github.belrivan.groqkt

import io.github.belrivan.groqkt.api.chat.StreamingChatCompletion
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Result<StreamingChatCompletion>>.collectChatStreamingBody(
  response: HttpResponse,
  client: GroqClient,
) {
  val channel = response.bodyAsChannel()
  while (!channel.isClosedForRead) {
    // A null read gives no line, so the loop checks again whether the channel has closed.
    val line = channel.readUTF8Line() ?: continue
    val data = line.removePrefix("data: ")
    // Only JSON payloads are decoded; other event lines are skipped
    if (!data.startsWith("{")) {
      continue
    }
    val chunk = client.config.json.decodeFromString(StreamingChatCompletion.serializer(), data)
    emit(Result.success(chunk))
  }
}
