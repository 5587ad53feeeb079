/*
 * Emits a throwable as a failed Result, so stream errors reach collectors as flow values.
 */
package io.github.belrivan.groqkt

import io.github.belrivan.groqkt.api.chat.StreamingChatCompletion
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Result<StreamingChatCompletion>>.emitChatStreamingFailure(e: Throwable) =
    emit(Result.failure(e))
