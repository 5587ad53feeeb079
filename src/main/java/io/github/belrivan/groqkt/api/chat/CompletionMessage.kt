/*
 * Models chat messages as a sealed hierarchy with five variants, each fixing its role string
 * through the superclass constructor. Companion factories build the variants, and the custom
 * serializer turns any variant into one flat JSON object. That object always starts with the role
 * and then carries only the fields that variant has, with null optional fields left out.
 */
package io.github.belrivan.groqkt.api.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.serializer

/**
 * Represents a message in a completion conversation.
 */
@Serializable(with = CompletionMessage.Serializer::class)
public sealed class CompletionMessage(public val role: String) {
  /** Only for the plugin serializers of the subclasses, which never decode a role. */
  private constructor() : this("")

  /**
   * Represents a system message in a completion conversation.
   */
  @Serializable
  public data class System(val content: String, val name: String? = null) :
    CompletionMessage("system")

  /**
   * Represents a user message in a completion conversation.
   */
  @Serializable
  public data class User(val content: UserMessageType, val name: String? = null) :
    CompletionMessage("user")

  /**
   * Represents an assistant message in a completion conversation.
   */
  @Serializable
  public data class Assistant(
    val content: String? = null,
    @Deprecated("Deprecated in the Groq API. Use `toolCalls` instead")
    val functionCall: CompletionFunctionCall? = null,
    val name: String? = null,
    val toolCalls: List<CompletionToolCall>? = null
  ) : CompletionMessage("assistant")

  /**
   * Represents a tool message in a completion conversation.
   */
  @Serializable
  public data class Tool(val content: String, val toolCallId: String) : CompletionMessage("tool")

  /**
   * Represents a function message in a completion conversation.
   */
  @Deprecated(message = "Deprecated in the Groq API")
  @Serializable
  public data class Function(val content: String, val name: String) : CompletionMessage("function")

  public companion object {
    public fun system(content: String, name: String? = null): System = System(content, name)

    // Wraps the string as UserMessageType.Text, which the serializer writes as a plain string
    // under content rather than as a list.
    public fun text(content: String, name: String? = null): User = User(
      UserMessageType.Text(content), name
    )

    // Only the image slot of the array is filled, so the serialized content is a one-element list
    // holding the image part.
    public fun image(image: String, name: String? = null): User =
      User(UserMessageType.Array(imageContent = UserMessageContent.Image(UserMessageContent.Image.ImageObject(url = image))), name)

    // This always builds the array form, even for text alone. For example, user("hi") serializes
    // content as a list with one text part, while text("hi") serializes it as the bare string
    // "hi".
    public fun user(content: String?, image: String? = null, name: String? = null): User = User(
        UserMessageType.Array(
            if (content == null) {
                null
            } else {
                UserMessageContent.Text(content)
            },
            if (image == null) {
                null
            } else {
                UserMessageContent.Image(UserMessageContent.Image.ImageObject(url = image))
            }
        ), name
    )

    // Unlike the Assistant constructor, this factory requires non-null content.
    public fun assistant(
      content: String,
      name: String? = null,
      functionCall: CompletionFunctionCall? = null,
      toolCalls: List<CompletionToolCall>? = null
    ): Assistant = Assistant(content, functionCall, name, toolCalls)

    public fun tool(content: String, toolCallId: String): Tool = Tool(content, toolCallId)

    @Deprecated(message = "Deprecated in the Groq API", replaceWith = ReplaceWith("tool"))
    public fun function(content: String, name: String): Function = Function(content, name)
  }

  /**
   * Writes every variant into the same structure, picking descriptor elements by index instead of
   * relying on the plugin serializers of the subclasses.
   */
  internal class Serializer : KSerializer<CompletionMessage> {
    /**
     * Element order fixes the indices that serialize uses: 0 role, 1 content, 2 name, 3
     * toolCallId, 8 functionCall, 9 toolCalls. Each JSON key is the element name, so reordering
     * these entries would change which key each value is written under.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("GroqChatCompletionMessage") {
      element<String>("role")
      element<String>("content")
      element<String>("name")
      element<String>("toolCallId")
      element<String>("functionName")
      element<String>("toolName")
      element<UserMessageContent.Text>("textContent")
      element<UserMessageContent.Image>("imageContent")
      element<CompletionFunctionCall>("functionCall")
      element<List<CompletionToolCall>>("toolCalls")
    }

    override fun serialize(encoder: Encoder, value: CompletionMessage) {
      // Only JSON output is accepted; any other encoder fails this check with
      // IllegalArgumentException before anything is written.
      require(encoder is JsonEncoder)

      encoder.encodeStructure(descriptor) {
        // Role is written first for every variant, so it always leads the object.
        encodeStringElement(descriptor, 0, value.role)
        when (value) {
          is System -> {
            encodeStringElement(descriptor, 1, value.content)
            value.name?.let { encodeStringElement(descriptor, 2, it) }
          }

          is User -> when (value.content) {
            is UserMessageType.Text -> {
              encodeStringElement(descriptor, 1, value.content.content)
              value.name?.let { encodeStringElement(descriptor, 2, it) }
            }

            is UserMessageType.Array -> {
                // Each part is added only when its nested text or image value is non-null. If both
                // slots are empty, content is still written, as an empty list.
                val contents = mutableListOf<UserMessageContent>()
                value.content.textContent?.text?.let { contents.add(value.content.textContent) }
                value.content.imageContent?.image?.let { contents.add(value.content.imageContent) }
                // Index 1 is declared as a String element, but an explicit list serializer is
                // passed here, so the JSON still gets the parts as an array under content.
                encodeSerializableElement(
                    descriptor,
                    1,
                    ListSerializer(serializer<UserMessageContent>()),
                    contents
                )
                value.name?.let { encodeStringElement(descriptor, 2, it) }
            }
          }

          is Assistant -> {
            // Each Assistant field is optional. An Assistant with every field null serializes to
            // just the role.
            value.content?.let { encodeStringElement(descriptor, 1, it) }
            value.functionCall?.let { encodeSerializableElement(descriptor, 8, serializer<CompletionFunctionCall>(), it) }
            value.name?.let { encodeStringElement(descriptor, 2, it) }
            value.toolCalls?.let { encodeSerializableElement(descriptor, 9, ListSerializer(CompletionToolCall.serializer()), it) }
          }

          is Tool -> {
            encodeStringElement(descriptor, 1, value.content)
            // Index 3 writes the call id under the element named toolCallId.
            encodeStringElement(descriptor, 3, value.toolCallId)
          }

          is Function -> {
            encodeStringElement(descriptor, 1, value.content)
            // Function reuses the shared name element at index 2 rather than the functionName
            // element.
            encodeStringElement(descriptor, 2, value.name)
          }
        }
      }
    }

    override fun deserialize(decoder: Decoder): CompletionMessage = error("unreachable")
  }
}
